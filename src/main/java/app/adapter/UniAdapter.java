/*
 * Lists universities; each row shows the name, decoded from HTML, and its card count. The row
 * whose uuid matches the stored "uni_uuid" preference is marked.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.Uni;

import app.prefs.AppSettings;
import app.ui.TextHelper;

import java.util.ArrayList;

public class UniAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private ArrayList unis;
	private Context context;

	public UniAdapter(Context context, ArrayList unis) {
		super(context, R.layout.list_row_uni);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.unis = unis;
	}

	public int getCount() {
		return unis.size();
	}

	public View getView(int position, View view, ViewGroup viewGroup) {
		View newView = inflater.inflate(R.layout.list_row_uni, null,
				false);
		Uni uniObject = (Uni) unis.get(position);
		TextView textView = (TextView) newView.findViewById(R.id.uni_name);
		// A uni named "Foo" with 120 cards reads "Foo (120 Lernkarten)"; the label word is fixed
		// in code, not taken from resources.
		textView.setText(TextHelper.fromHtml(uniObject.uniName) + " ("
				+ uniObject.numOfCards + " Lernkarten)");
		// The preference is read with "demo" as default. Because the row is freshly inflated, the
		// marker only ever needs showing, never hiding.
		if (TextUtils.equals(uniObject.uuid, AppSettings.readStringPref(context, "uni_uuid",
				"demo"))) {
			newView.findViewById(R.id.uni_preselected)
					.setVisibility(View.VISIBLE);
		}
		return newView;
	}
}
