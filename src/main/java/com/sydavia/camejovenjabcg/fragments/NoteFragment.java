/*
 * Screen for editing one free-text note, kept in the host activity's private preferences under the
 * key "note". onCreateView fills the text view from preferences, or leaves it empty when nothing
 * is saved. The done control saves the text and then goes back. The title view is shown only in
 * directory mode; otherwise the activity title is set instead.
 */
package com.sydavia.camejovenjabcg.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;

public class NoteFragment extends Fragment {

    private static final String TAG = "NoteFragment";

    private TextView mTextView;

    /**
     * Use this factory method to create a new instance.
     *
     * @return A new instance of fragment NoteFragment.
     */
    public static NoteFragment newInstance() {
        NoteFragment fragment = new NoteFragment();
        return fragment;
    }

    public NoteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment contribute items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_note, container, false);

        if (((MainActivity)getActivity()).isDirectory()) {
            root.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
        }
        else {
            root.findViewById(R.id.tv_title).setVisibility(View.GONE);
            getActivity().setTitle(getString(R.string.title_note));
        }

        mTextView = (TextView) root.findViewById(R.id.textView);

        // getPreferences is scoped to the activity, so any NoteFragment hosted by the same
        // activity reads and writes the same value.
        String note = getActivity().getPreferences(Context.MODE_PRIVATE).getString("note", "");
        mTextView.setText(note);

        root.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before going back so the text is read while the view still exists.
                save();
                getActivity().onBackPressed();
            }
        });

        return root;
    }

    public void save() {
        // apply writes asynchronously, so the toast appears without waiting for the write.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("note", mTextView.getText().toString()).apply();

        Toast.makeText(getActivity(), getString(R.string.info_note_saved), Toast.LENGTH_SHORT).show();
    }
}
