package com.lanlalio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.omerta.lanlalio.R;

/**
 * Extra chat options in a list: search, and in a room the occupant list.
 */
public class OmertaMucOptionsDialog extends Dialog {

    /**
     * Read from the string array resource; outside a room only its first entry is listed, so it
     * needs at least one.
     */
    private String[] options;

    private OnSearch onSearchClickListener;
    private OnList onListClickListener;

    private ArrayAdapter<String> adapter;

    public OmertaMucOptionsDialog(Context context, boolean isMuc) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.omerta_mucchat_options_dialog);

        options = context.getResources().getStringArray(R.array.chat_more_options);

        //outside a room only the first option is offered
        if (isMuc) {
            adapter = new ArrayAdapter<>(getContext(), R.layout.omerta_simple_list_item, options);
        } else {
            adapter = new ArrayAdapter<>(getContext(), R.layout.omerta_simple_list_item, new String[]{options[0]});
        }

        ListView lv = (ListView) findViewById(R.id.lv_more_options);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are matched by their text. One equal to the search string calls the search
                // callback, and every other item calls the list callback. Both callbacks must be
                // set before a tap, or the field read here is null.
                if (parent.getAdapter().getItem(position).equals(getContext().getResources().getString(R.string.search))) {
                    onSearchClickListener.onSearch();
                    dismiss();
                    // cancel() also triggers any cancel listener on the dialog; the list branch
                    // only dismisses.
                    cancel();
                } else {
                    onListClickListener.onList();
                    dismiss();
                }
            }
        });

    }

    /**
     * Replaces any earlier callback; the dialog holds one search and one list callback.
     */
    public void setOnSearchClickListener(OnSearch listener) {
        onSearchClickListener = listener;
    }

    public void setOnListClickListener(OnList listener) {
        onListClickListener = listener;
    }

    // both listeners for the two different kinds
    public interface OnList {
        void onList();
    }

    public interface OnSearch {
        void onSearch();
    }

}
