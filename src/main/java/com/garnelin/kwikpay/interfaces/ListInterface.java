package com.garnelin.kwikpay.interfaces;

/**
 * List items expose an integer identifier through getID.
 */
public interface ListInterface
{
    //Manage list of objects
    int getID();
}
