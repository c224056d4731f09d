/*
 * Stand-in for the DirectoryChooser library's net.rdrei.android.dirchooser.DirectoryChooserFragment,
 * whose served versions take another newInstance and FragmentManager. A plain dialog built in code:
 * it lists the folders under the current one (starting at the initial folder), opens the one tapped
 * or ".." to go up, "New folder" creates the named new folder under the current one and opens it,
 * "Select" hands the current path to the listener and "Cancel" tells it the chooser was cancelled.
 * The listener is the fragment that showed the chooser, or else its activity.
 */
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.annotation.Nonnull;

public class DirectoryChooserFragment extends DialogFragment {

    private static final String ARG_NEW_DIRECTORY_NAME = "new_directory_name";
    private static final String ARG_INITIAL_DIRECTORY = "initial_directory";
    private static final String UP = "..";

    private File mCurrent;
    private ArrayAdapter<String> mAdapter;

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@Nonnull String path);

        void onCancelChooser();
    }

    public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
        Bundle args = new Bundle();
        args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
        args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private OnFragmentInteractionListener getListener() {
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            return (OnFragmentInteractionListener) getParentFragment();
        }
        return (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mAdapter.getItem(position);
                openDirectory(UP.equals(name) ? mCurrent.getParentFile() : new File(mCurrent, name));
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_INITIAL_DIRECTORY))
                .setView(list)
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onSelectDirectory(mCurrent.getAbsolutePath());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCancelChooser();
                    }
                })
                // set again in onStart, so that the click doesn't close the dialog
                .setNeutralButton("New folder", null)
                .create();
        mCurrent = new File(getArguments().getString(ARG_INITIAL_DIRECTORY));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        openDirectory(mCurrent);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File created = new File(mCurrent, getArguments().getString(ARG_NEW_DIRECTORY_NAME));
                        if (created.isDirectory() || created.mkdir()) {
                            openDirectory(created);
                        }
                    }
                });
    }

    private void openDirectory(File directory) {
        File[] folders = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        mCurrent = directory;
        getDialog().setTitle(directory.getAbsolutePath());
        mAdapter.clear();
        if (directory.getParentFile() != null) {
            mAdapter.add(UP);
        }
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                mAdapter.add(folder.getName());
            }
        }
    }
}
