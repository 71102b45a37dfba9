/*
 * Shows the settings screen, where the user picks the app language and how many songs the history
 * keeps, and can open feedback, about and store actions. Both choices are stored in the
 * SharedPreferences from PreferenceHelper under "pref_language" and "pref_num_of_song_history".
 * Each summary TextView is filled from its key when the view is created and updated when a dialog
 * choice is made. onCreate must run before the view callbacks, because the preferences and
 * song-count entries it loads are used by every show and dialog method. Clicks on the registered
 * rows land in onClick, which dispatches by view id.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;

import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * These are the history-size choices read from resources. Each must parse as an int, because
     * onNumOfSongSelected stores the chosen entry with Integer.parseInt.
     */
    private String[] numOfSongEntries;
    private SharedPreferences prefs;

    /**
     * UI elements
     */
    private TextView languageSummary, numOfSongSummary;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceHelper.getPreferences(getActivity());
        numOfSongEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
        showLanguage();
        showNumOfSong();
    }

    private void setupToolbar(View contentView) {
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::goBack);
    }

    private void goBack(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Setup view
     */
    private void setupViews(View contentView) {
        // Layout
        languageSummary = contentView.findViewById(R.id.language_summary);
        numOfSongSummary = contentView.findViewById(R.id.num_of_song);

        contentView.findViewById(R.id.language).setOnClickListener(this);
        contentView.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        contentView.findViewById(R.id.feedback).setOnClickListener(this);
        contentView.findViewById(R.id.about).setOnClickListener(this);
        contentView.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
        // When the separate pro package is installed, the buy row and its divider are hidden and
        // no click listener is set. Otherwise the row opens that package's store page through
        // onClick.
        if (Utils.isPackageInstalled("com.zenlavex.hdplayer.ultravideo.musicplayer.pro", requireContext().getPackageManager())) {
            contentView.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            contentView.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.buy_pro).setOnClickListener(this);
        }
    }

    private void showLanguage() {
        try {
            // With no saved choice, the device's default language code is used. The code is shown
            // as a display name in the current locale; for example, "de" on an English device
            // shows "German".
            String language = prefs.getString("pref_language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(language);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNumOfSong() {
        // 50 is the fallback when nothing was saved. This summary text is what showNumOfSongDialog
        // later matches to pick the checked entry.
        int num = prefs.getInt("pref_num_of_song_history", 50);
        numOfSongSummary.setText(String.valueOf(num));
    }

    @Override
    public void onClick(View view) {
        // Ids without a case here are ignored.
        switch (view.getId()) {
            case R.id.num_of_song_history:
                showNumOfSongDialog();
                break;

            case R.id.language:
                showLanguageDialog();
                break;

            case R.id.feedback:
                Utils.sendFeedback(requireActivity(),
                        getString(R.string.app_name),
                        "feedback@mail.example");
                break;

            case R.id.about:
                // The version name comes from this app's own package info. If that lookup throws
                // NameNotFoundException, the exception is printed and no dialog is shown.
                String aboutMsg = "";
                try {
                    aboutMsg = getString(R.string.msg_about) + ": " +
                            requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    DialogUtils.showMessageDialog(getActivity(),
                            getString(R.string.menu_about), aboutMsg,
                            null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.buy_pro:
                Utils.openStorePage(requireContext(),
                        "com.zenlavex.hdplayer.ultravideo.musicplayer.pro");
                break;
        }
    }

    /**
     * Show dialog to choose number of song in history
     */
    private void showNumOfSongDialog() {
        // The checked item is found by matching the displayed summary against the entries. If none
        // match, for example a saved value missing from the list, item 0 is checked.
        String currNumOfSong = numOfSongSummary.getText().toString();
        int itemPos = 0;
        for (int i = 0; i < numOfSongEntries.length; i++) {
            if (numOfSongEntries[i].equalsIgnoreCase(currNumOfSong)) {
                itemPos = i;
                break;
            }
        }
        AlertDialog numberSongDialog = new AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, itemPos, this::onNumOfSongSelected)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // getWindow can return null, so the animation style is set only when a window exists.
        if (numberSongDialog.getWindow() != null) {
            numberSongDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        numberSongDialog.show();
    }

    /**
     * On selected how many song in history
     */
    private void onNumOfSongSelected(DialogInterface dialog, int which) {
        numOfSongSummary.setText(numOfSongEntries[which]);
        // The summary and the preference are updated together, so reopening the dialog checks the
        // newly chosen entry.
        prefs.edit().putInt("pref_num_of_song_history", Integer.parseInt(numOfSongEntries[which])).apply();
        dialog.dismiss();
    }

    /**
     * Show language chosen dialog
     */
    private void showLanguageDialog() {
        try {
            // The saved code, or else the device default, decides which entry is checked. With no
            // match, index 0 is checked.
            String currLang = prefs.getString("pref_language", null);
            if (currLang == null) {
                currLang = Locale.getDefault().getLanguage();
            }
            String[] languages = getResources().getStringArray(R.array.entries_list_language);
            String[] languageDisplay = new String[languages.length];
            int langIndex = 0;
            for (int i = 0; i < languages.length; i++) {
                // Each code becomes its display name in the current locale. The list shows names,
                // while onLanguageSelected saves the matching code from languages at the same
                // index.
                Locale locale = new Locale(languages[i]);
                languageDisplay[i] = locale.getDisplayLanguage();
                if (currLang.equalsIgnoreCase(languages[i])) {
                    langIndex = i;
                }
            }
            AlertDialog languageDialog = new AlertDialog.Builder(requireActivity(),
                    R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(languageDisplay, langIndex, (dialog, i) -> onLanguageSelected(languages, languageDisplay, dialog, i))
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();
            if (languageDialog.getWindow() != null) {
                languageDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
            languageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLanguageSelected(String[] languages,
                                    String[] languageDisplay,
                                    DialogInterface dialogInterface,
                                    int i) {
        // Only the preference is saved and nothing here applies the locale, so the toast asks for
        // a restart.
        prefs.edit().putString("pref_language", languages[i]).apply();
        languageSummary.setText(languageDisplay[i]);
        ToastUtils.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
        dialogInterface.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
