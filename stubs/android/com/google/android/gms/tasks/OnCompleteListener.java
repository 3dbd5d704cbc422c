// Stand-in for Play services' OnCompleteListener (Google's services can't be had here): told when a Task is done.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
