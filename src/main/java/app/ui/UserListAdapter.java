/*
 * Adapter for user suggestions that keeps its own list, items, instead of the ArrayAdapter's
 * storage. getCount and getItem read items, and setUsers fills it. The filter narrows it by a
 * case-insensitive substring match on userName.
 */
package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belvifen.cards.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends ArrayAdapter implements Filterable {

    private List<User> items = new ArrayList<>();

    private Context context;

    public UserListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;

    }

    private List<User> searchUsers(Context context, String query) {
        List<User> found = new ArrayList<>();
        for (User user : items) {
            // Users with a null userName never match. Both sides are lowercased before the
            // substring test, so "ann" finds "Joanna".
            if (user.userName != null && user.userName.toLowerCase().contains(query.toLowerCase())) {
                found.add(user);
            }
        }
        return found;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public User getItem(int position) {
        return items.get(position);
    }


    public void setUsers(List<User> users) {
        // No change notification is sent here.
        this.items.clear();
        this.items.addAll(users);
    }


    @Override
    public Filter getFilter() {
        Filter searchFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, which publishResults treats as no match.
                if (constraint != null) {

                    List<User> users = searchUsers(context, constraint.toString());
                    filterResults.values = users;
                    filterResults.count = users.size();


                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    // The filtered list replaces items, so a later filter searches only these
                    // users until setUsers refills the list. Zero matches keep items as they are
                    // and invalidate the view instead.
                    items = (List<User>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return searchFilter;
    }
}
