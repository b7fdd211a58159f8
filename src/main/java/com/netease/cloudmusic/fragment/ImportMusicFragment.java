/*
 * Shows one row per import source, each with a text telling that source's import state. The states
 * live in one DXImportState kept in the session, not in the fragment, so a recreated page shows an
 * import that is still running. A click on a row opens a login page unless that source is already
 * importing. startImport marks the source as importing, starts the thread, then redraws. Progress
 * calls rewrite a single row's text, while state-change calls redraw every row from the session
 * state.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.PlaylistImporter;
import com.netease.cloudmusic.meta.DXImportState;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.io.Serializable;

/**
 * Imports the user's playlists from another service: source 1 logs in on the service's web page
 * and hands its cookies on (CookieLoginFragment), sources 2 and 3 log in with name and password on
 * our own page (WebLoginFragment). Either login page calls startImport, which runs an
 * ImportMusicThread; the host activity passes the thread's progress and state broadcasts on.
 */
public class ImportMusicFragment extends BaseFragment {
    public static final String LOGIN_FRAGMENT_TAG = "ExternalLoginToImportMusicFragmentTag";
    private static final String COOKIE_LOGIN_FRAGMENT_TAG = "CookieLoginToImportMusicFragmentTag";
    /**
     * The three arrays are parallel: TYPES[i] goes with ROW_IDS[i] and STATE_IDS[i], so type 1,
     * for example, uses index 2.
     */
    private static final int[] TYPES = {2, 3, 1};
    private static final int[] ROW_IDS = {R.id.importXiami, R.id.importDuomi, R.id.importDouban};
    private static final int[] STATE_IDS = {R.id.importXiamiState, R.id.importDuomiState, R.id.importDoubanState};

    /**
     * The entries stay null until onCreateView fills them, so the update methods skip null views.
     */
    private TextView[] stateViews = new TextView[TYPES.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_music, container, false);
        for (int i = 0; i < TYPES.length; i++) {
            // Each listener captures its own final copy of the type, not the loop index.
            final int type = TYPES[i];
            view.findViewById(ROW_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin(type);
                }
            });
            stateViews[i] = (TextView) view.findViewById(STATE_IDS[i]);
        }
        getImportState();
        // Fills every row from the session state at once, so an import that is already running
        // shows as soon as the view appears.
        onImportStateChanged();
        return view;
    }

    @Override
    protected void loadData(Bundle args) {
    }

    /**
     * The import threads keep their state in the session; a new one is put there on first use.
     */
    private static DXImportState getImportState() {
        DXImportState state = (DXImportState) SessionManager.getInstance().get("importState");
        if (state == null) {
            state = new DXImportState();
            SessionManager.getInstance().put("importState", state);
        }
        return state;
    }

    /**
     * Types 1 and 2 each read their own field; any other value, 3 included, reads the third field.
     */
    private static int getState(DXImportState state, int type) {
        return type == 1 ? state.getDoubanImportState() : type == 2 ? state.getXiamiImportState() : state.getDuomiImportState();
    }

    /**
     * The mapping matches getState, so any type writes the same field it reads.
     */
    private static void setState(DXImportState state, int type, int value) {
        if (type == 1) {
            state.setDoubanImportState(value);
        } else if (type == 2) {
            state.setXiamiImportState(value);
        } else {
            state.setDuomiImportState(value);
        }
    }

    private void openLogin(int type) {
        // State 1 is what startImport sets, so a second click on a source that is importing does
        // nothing.
        if (getState(getImportState(), type) == 1) {
            return;
        }
        // Only type 1 first asks the server for its login page; the other types open the
        // name-and-password page with just the type.
        if (type == 1) {
            new LoginUrlTask(getActivity()).doExecute(type);
        } else {
            Bundle args = new Bundle();
            args.putInt("type", type);
            showLoginFragment(new WebLoginFragment(), args, LOGIN_FRAGMENT_TAG);
        }
    }

    /** The host activity reads the fragment of LOGIN_FRAGMENT_TAG as a WebLoginFragment. */
    private void showLoginFragment(BaseFragment fragment, Bundle args, String tag) {
        if (isUnavailable()) {
            return;
        }
        fragment.setArguments(args);
        // Adds the page over the whole content on the activity's manager, with a back-stack entry
        // so Back returns here. commitAllowingStateLoss lets the commit also run from
        // LoginUrlTask's result after the state is saved.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, tag).addToBackStack(null).commitAllowingStateLoss();
    }

    public void startImport(int type, String accountName, String password, String cookies) {
        // The state is set before the thread starts, so a later click is already blocked and the
        // redraw shows importing with 0.
        setState(getImportState(), type, 1);
        new ImportMusicThread(type, accountName, password, cookies).start();
        onImportStateChanged();
    }

    public void onImportProgressChanged(int type, String action, Serializable data) {
        int index = indexOf(type);
        // A type that is not in TYPES gives -1, and its update is dropped.
        if (index < 0 || stateViews[index] == null) {
            return;
        }
        // The action text wins over data; data 12, for example, shows the importing text with 12.
        // If both are empty, the row keeps its text.
        if (!TextUtils.isEmpty(action)) {
            stateViews[index].setText(action);
        } else if (data != null) {
            stateViews[index].setText(getString(R.string.importStateImporting, data));
        }
    }

    public void onImportStateChanged() {
        if (isUnavailable()) {
            return;
        }
        DXImportState state = getImportState();
        for (int i = 0; i < TYPES.length; i++) {
            if (stateViews[i] == null) {
                continue;
            }
            // 1 is importing, 3 is done, and 4 is failed; every other value, 0 and 2 included,
            // shows as idle.
            switch (getState(state, TYPES[i])) {
                case 1:
                    stateViews[i].setText(getString(R.string.importStateImporting, 0));
                    break;
                case 3:
                    stateViews[i].setText(R.string.importStateDone);
                    break;
                case 4:
                    // The fail reason is one field for all sources, so every row in state 4 shows
                    // the same text.
                    stateViews[i].setText(TextUtils.isEmpty(state.getFailReaon()) ? getString(R.string.DXImportPlayListFailed) : state.getFailReaon());
                    break;
                default:
                    stateViews[i].setText(R.string.importStateIdle);
            }
        }
    }

    private static int indexOf(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the server for the source's login page, its login cookie's name and its cookie domains.
     * A one-element answer is the server's message why the import can't be done.
     */
    private class LoginUrlTask extends NeteaseAsyncTask<Integer, Void, String[]> {
        /**
         * Kept from the background call so that the result step knows which source to open.
         */
        private int type;

        LoginUrlTask(Context context) {
            super(context, R.string.loading);
        }

        @Override
        protected String[] realDoInBackground(Integer... params) {
            type = params[0];
            return new PlaylistImporter().fetchLoginUrl(type);
        }

        @Override
        protected void realOnPostExecute(String[] result) {
            // A null answer is a network failure and one element is the server's message;
            // otherwise elements 0 to 2 become the arguments of the cookie login page.
            if (result == null) {
                PlaybackDialogs.showToast(getActivity(), R.string.DXImportPlayListNetworkFailed);
            } else if (result.length == 1) {
                PlaybackDialogs.showToast(getActivity(), result[0]);
            } else {
                Bundle args = new Bundle();
                args.putInt("type", type);
                args.putString("loginUrl", result[0]);
                args.putString("cookieKey", result[1]);
                args.putString("domains", result[2]);
                showLoginFragment(new CookieLoginFragment(), args, COOKIE_LOGIN_FRAGMENT_TAG);
            }
        }
    }
}
