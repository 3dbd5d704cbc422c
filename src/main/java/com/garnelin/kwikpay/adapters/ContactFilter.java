/*
 * Filters a contact list for a list adapter. performFiltering selects the matching contacts from
 * the original data, and publishResults hands them back to the adapter through updateFromFilter.
 */
package com.garnelin.kwikpay.adapters;

import android.widget.Filter;

import com.garnelin.kwikpay.models.Contact;

import java.util.ArrayList;

public class ContactFilter extends ListFilter<Contact>
{
	/**
	 * Notify the adapter of the data found
	 */
	@Override
	protected void publishResults(CharSequence constraint, Filter.FilterResults results)
	{
		ArrayList<Contact> _filteredData = (ArrayList<Contact>) results.values;

		adapter.updateFromFilter(_filteredData);
	}

	/**
	 * Notification that a filtering has been requested
	 */
	@Override
	protected Filter.FilterResults performFiltering(CharSequence constraint)
	{
		Filter.FilterResults returnVal = new Filter.FilterResults();

		ArrayList<Contact> FilteredArrayList = new ArrayList<Contact>();

		String constraintString = constraint.toString();

		if (constraint.length() > 0)
		{
			// A contact is added once if its lowercased name contains the constraint, and
			// otherwise if its phone contains it. For example, "ann" matches a contact named
			// "Anne", since "anne" contains "ann", but "Ann" does not.
			for (int indx = 0; indx < _origData.size(); indx++)
			{
				Contact contact = _origData.get(indx);

				if (contact.getName().toLowerCase().contains(constraintString))
					FilteredArrayList.add(contact);
				else if (contact.getPhone().contains(constraintString))
					FilteredArrayList.add(contact);
			}
		}
		else
		{
			// An empty constraint publishes the original list object itself rather than a copy, so
			// the adapter then holds the full data.
			FilteredArrayList = (ArrayList<Contact>) _origData;
		}
		returnVal.count = FilteredArrayList.size();
		returnVal.values = FilteredArrayList;
		return returnVal;
	}
}
