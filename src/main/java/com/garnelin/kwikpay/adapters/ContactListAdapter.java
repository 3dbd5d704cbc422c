/*
 * Binds contacts to rows of the ListAdapter base, showing the name, a short form of the name from
 * Utils, and the phone number. The views are cached in a holder stored as the row's tag, so
 * recycled rows skip the id lookups.
 */
package com.garnelin.kwikpay.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.models.Contact;

public class ContactListAdapter extends ListAdapter<Contact>
{
	private static class ViewHolder
	{
		TextView txtName;
		TextView txtPhone;
		TextView shortName;
	}

	public ContactListAdapter(Activity parentActivity, int layoutView)
	{
		super(parentActivity, layoutView);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;

		if (rowView == null)
		{
			// Inflated with no parent, so the layout root's layout attributes are not turned into
			// layout parameters here.
			rowView = _inflater.inflate(_LayoutView, null);
		}
		Contact item = (Contact) getItem(position);

		ViewHolder holder = new ViewHolder();

		// A holder is built only when the row has no tag; a recycled row brings its own holder,
		// and the new one is discarded.
		if(rowView.getTag() == null){
			holder.txtName = rowView.findViewById(R.id.txt_name);
			holder.txtPhone = rowView.findViewById(R.id.txt_phone);
			holder.shortName = rowView.findViewById(R.id.txt_short_name);
			rowView.setTag(holder);
		}
		else
			holder = (ViewHolder)rowView.getTag();

		if (holder.txtName != null)
		{
			holder.txtName.setText(item.getName());
		}

		if (holder.shortName != null)
		{
			holder.shortName.setText(Utils.getShortName(item.getName()));
		}

		if (holder.txtPhone != null)
		{
			holder.txtPhone.setText(item.getPhone());
		}

		// The row's view id becomes the contact's ID, taken from the backing data at this
		// position.
		rowView.setId(_data.get(position).getID());
		Update(position);
		return rowView;
	}
}
