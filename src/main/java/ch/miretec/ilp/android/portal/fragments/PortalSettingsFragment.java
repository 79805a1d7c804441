/*
 * Builds the settings screen from a preference XML resource, relabels each preference with
 * localized strings and seeds it from the settings helpers, then copies user changes back into
 * those helpers. onCreateView loads the preferences, runs the ebook, cloud-sync and program
 * initializers, and only then registers a shared-preference listener that forwards every change to
 * handlePropertyChangeEvent; onDestroy unregisters the same listener. Choosing a cloud service
 * runs configureCloudService, which may reset the service to none or start a synchronization, and
 * posts cloudSyncStateChanged on the event broker taken from the host activity in onAttach. The
 * fragment also serves as a progress indicator, driving a ProgressDialog that onResume creates.
 */
package ch.miretec.ilp.android.portal.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.android.base.AndroidSystemHelper;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudServiceType;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudState;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PortalSettingsFragment extends PreferenceFragment implements ILPProgressIndicator {

    private static ILogger logger = ILPLogManager.getLogger(PortalSettingsFragment.class);
    /**
     * Recreated on every onResume; the progress-indicator methods dereference it, so they must
     * only be called once the fragment has been resumed.
     */
    private ProgressDialog progressDialog;
    private ListPreference syncCloudService;

    /**
     * Held in a field so that onDestroy can unregister the exact instance registered in
     * onCreateView.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    private ListPreference environment;
    /**
     * Set in onAttach only when the host activity implements EventBrokerInterface;
     * configureCloudService posts cloud state events through it.
     */
    private EventBroker eventBroker;
    /**
     * Kept after initialization so handlePropertyChangeEvent can refresh this list's summary when
     * its value changes.
     */
    private ListPreference processedPreference;
    private ListPreference drawingEditorPreference;
    /**
     * Kept for the change handler, which reads both the chosen entry and the chosen value from it.
     */
    private ListPreference syncStrategy;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Any other activity type leaves eventBroker unassigned.
        if(activity instanceof EventBrokerInterface) {
            eventBroker = ((EventBrokerInterface)activity).getEventBroker();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.portal_settings, null);

        // Created before the preferences are loaded but registered only at the end of this method.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                handlePropertyChangeEvent(sharedPreferences, key);
            }
        };

        // Must run before the init methods, because they locate every preference by key through
        // findPreference.
        addPreferencesFromResource(R.xml.preferences);

        initEbookSettings();
        initCloudSyncSettings();
        initProgramSettings();

        // Registering after initialization keeps the values that setChecked and setValue persist
        // during setup from reaching handlePropertyChangeEvent as if the user had changed them.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        return view;
    }

    /**
     * Runs only when the "ebooks" category exists; it relabels each ebook preference, copies the
     * current helper value into it, and removes preferences that do not apply to this device or
     * configuration.
     */
    protected void initEbookSettings() {
        PreferenceCategory ebookCategory = (PreferenceCategory)findPreference("ebooks");
        if(ebookCategory != null) {
            ebookCategory.setTitle(LocalizedString.getInstance().lookup("ALL_EBOOKS_LABEL"));
            ebookCategory.setSummary(LocalizedString.getInstance().lookup("ALL_EBOOKS_FOOTER"));

            String simpleUILabel = LocalizedString.getInstance().lookup("UI_SIMPLE");            
            SwitchPreference simpleUISwitch = (SwitchPreference) findPreference("simpleUI");
            if(simpleUISwitch != null) {
                simpleUISwitch.setTitle(simpleUILabel);
                simpleUISwitch.setChecked(ILPSettingsHelper.instance().isSimpleUI());
            }

            if(ebookCategory != null) {
                // On phone-sized screens the simple-UI switch is dropped from the category after
                // being configured, so phones never show it.
                if(AndroidSystemHelper.isPhoneScreenSize(getActivity())) {
                    ebookCategory.removePreference(simpleUISwitch);
                }
            }
            
            processedPreference = (ListPreference) findPreference("processed");
            processedPreference.setTitle(LocalizedString.getInstance().lookup("EBOOK_PROCESSED_TITLE"));
            processedPreference.setDialogTitle(LocalizedString.getInstance().lookup("EBOOK_PROCESSED_TITLE"));

            // Each entry value is itself a localization key and each label is the lookup of that
            // same key, so index i of the labels matches index i of the values; the stored value,
            // e.g. "EBOOK_PROCESSED_OPEN_TOPIC", is also the key used for the summary below.
            List<String> entryValues = new ArrayList<>();
            entryValues.add("EBOOK_PROCESSED_MANUALLY_ONLY");
            entryValues.add("EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC");
            entryValues.add("EBOOK_PROCESSED_OPEN_TOPIC");
            CharSequence[] entryValuesArr = entryValues.toArray(new CharSequence[entryValues.size()]);
            List<CharSequence> entries = new ArrayList<>();
            entries.add(LocalizedString.getInstance().lookup(entryValues.get(0)));
            entries.add(LocalizedString.getInstance().lookup(entryValues.get(1)));
            entries.add(LocalizedString.getInstance().lookup(entryValues.get(2)));
            CharSequence[] entriesArr = entries.toArray(new CharSequence[entries.size()]);
            processedPreference.setEntries(entriesArr);
            processedPreference.setEntryValues(entryValuesArr);
            // The helper's stored key selects the entry; the summary is that key's localized text.
            processedPreference.setValue(ILPSettingsHelper.instance().getMarkTopic());
            processedPreference.setSummary(LocalizedString.getInstance().lookup(ILPSettingsHelper.instance().getMarkTopic()));

            String navigateSwipeLabel = LocalizedString.getInstance().lookup("EBOOK_NAVIGATE_SWIPE");            
            SwitchPreference navigateSwipeSwitch = (SwitchPreference) findPreference("navigateSwipe");
            if(navigateSwipeSwitch != null) {
                navigateSwipeSwitch.setTitle(navigateSwipeLabel);
                navigateSwipeSwitch.setChecked(ILPSettingsHelper.instance().isEbookNavigateSwipe());
            }
            
            String showPageNumberLabel = LocalizedString.getInstance().lookup("EBOOK_PAGE_NUMBERS_LABEL");            
            SwitchPreference showPageNumberSwitch = (SwitchPreference) findPreference("showPageNumber");
            if(showPageNumberSwitch != null) {
                showPageNumberSwitch.setTitle(showPageNumberLabel);
                showPageNumberSwitch.setChecked(ILPSettingsHelper.instance().isShowPageNumber());
            }

            String highlightSwipeLabel = LocalizedString.getInstance().lookup("EBOOK_HIGHLIGHT_LABEL");            
            SwitchPreference highlightSwipeSwitch = (SwitchPreference) findPreference("highlightSwipe");
            if(highlightSwipeSwitch != null) {
                highlightSwipeSwitch.setTitle(highlightSwipeLabel);
                highlightSwipeSwitch.setChecked(ILPSettingsHelper.instance().isEbookHighlightSwipe());
            }


            drawingEditorPreference = (ListPreference) findPreference("drawingEditor");
            SwitchPreference directAnnotationModeSwitch = (SwitchPreference) findPreference("directAnnotationMode");
            // The drawing-editor list and the direct-annotation switch appear only when both
            // preferences exist and the config flag is true (it defaults to false); in every other
            // case both are removed in the else branch.
            if(drawingEditorPreference != null && directAnnotationModeSwitch != null && ApplicationConfig.instance().getBoolean("ILPView.settings.draw.editor", false)) {
                String drawingEditorLabel = LocalizedString.getInstance().lookup("EBOOK_EXERCISE_DRAW_EDITOR_LABEL");
                drawingEditorPreference.setTitle(drawingEditorLabel);
                drawingEditorPreference.setDialogTitle(drawingEditorLabel);
                // Values are built as optional sketchpad, optional SVG editor, then always the
                // standard editor last; with sketchpad on and SVG off this gives [SKETCHPAD,
                // STANDARD].
                List<CharSequence> drawingEditorValues = new ArrayList<>();
                if(ApplicationConfig.instance().getBoolean("ILPView.settings.draw.editor.sketchpad")) {
                    drawingEditorValues.add("EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD");
                }
                if(ApplicationConfig.instance().getBoolean("ILPView.settings.draw.editor.svgedit")) {
                    drawingEditorValues.add("EBOOK_EXERCISE_DRAW_EDITOR_SVG");
                }
                drawingEditorValues.add("EBOOK_EXERCISE_DRAW_EDITOR_STANDARD");
                CharSequence[] drawingEditorValuesArr = drawingEditorValues.toArray(new CharSequence[drawingEditorValues.size()]);
                // Labels are built with the same two config checks in the same order so that each
                // label lines up with its value; changing one list without the other would
                // misalign them.
                List<CharSequence> drawingEditorEntries = new ArrayList<>();
                if(ApplicationConfig.instance().getBoolean("ILPView.settings.draw.editor.sketchpad")) {
                    drawingEditorEntries.add(LocalizedString.getInstance().lookup("EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD"));
                }
                if(ApplicationConfig.instance().getBoolean("ILPView.settings.draw.editor.svgedit")) {
                    drawingEditorEntries.add(LocalizedString.getInstance().lookup("EBOOK_EXERCISE_DRAW_EDITOR_SVG"));
                }
                drawingEditorEntries.add(LocalizedString.getInstance().lookup("EBOOK_EXERCISE_DRAW_EDITOR_STANDARD"));

                CharSequence[] drawingEditorEntriesArr = drawingEditorEntries.toArray(new CharSequence[drawingEditorEntries.size()]);
                drawingEditorPreference.setEntries(drawingEditorEntriesArr);
                drawingEditorPreference.setEntryValues(drawingEditorValuesArr);
                drawingEditorPreference.setValue(ILPSettingsHelper.instance().getExerciseDrawEditor());
                // As with the processed list, the stored editor key doubles as the lookup key for
                // the summary text.
                drawingEditorPreference.setSummary(LocalizedString.getInstance().lookup(ILPSettingsHelper.instance().getExerciseDrawEditor()));


                directAnnotationModeSwitch.setTitle(LocalizedString.getInstance().lookup("label.settings.direct.image.annotation"));
                directAnnotationModeSwitch.setChecked(ILPSettingsHelper.instance().isDirectImageAnnotation());
            } else {
                ebookCategory.removePreference(directAnnotationModeSwitch);
                ebookCategory.removePreference(drawingEditorPreference);
            }

            String downloadMediaLabel = LocalizedString.getInstance().lookup("EBOOK_DOWNLOAD_MEDIA");
            SwitchPreference downloadMediaSwitch = (SwitchPreference) findPreference("downloadMedia");
            if(downloadMediaSwitch != null) {
                downloadMediaSwitch.setTitle(downloadMediaLabel);
                downloadMediaSwitch.setChecked(ILPSettingsHelper.instance().isDownloadMedia());
            }

			// Exam mode is read from ILPBaseSettingsHelper rather than ILPSettingsHelper, matching
			// where the change handler writes it.
			String examModeLabel = LocalizedString.getInstance().lookup("EXAM_MODE_ACTIVATION");
			SwitchPreference examModeSwitch = (SwitchPreference) findPreference("examMode");
			if (examModeSwitch != null) {
				examModeSwitch.setTitle(examModeLabel);
				examModeSwitch.setChecked(ILPBaseSettingsHelper.instance().isExamMode());
			}
        }
    }

    /**
     * Fills the read-only program category: the version and the first installation date are shown
     * as summaries of their preferences.
     */
    protected void initProgramSettings() {
        PreferenceCategory programCategory = (PreferenceCategory)findPreference("programInfo");
        if(programCategory != null) {
            programCategory.setTitle(LocalizedString.getInstance().lookup("ALL_PROGRAM_LABEL"));
            programCategory.setSummary(LocalizedString.getInstance().lookup("ALL_PROGRAM_FOOTER"));

            Preference programVersion = findPreference("applicationVersion");
            if(programVersion != null) {
                programVersion.setTitle(LocalizedString.getInstance().lookup("PROGRAM_VERSION"));
                programVersion.setSummary(SystemHelper.programVersion());
            }
    
            Preference programDate = findPreference("date");
            if(programDate != null) {
                programDate.setTitle(LocalizedString.getInstance().lookup("PROGRAM_INSTALLATION_DATE"));
                programDate.setSummary(SystemHelper.firstInstallationDateAsString());
            }
        }
    }

    /**
     * Runs only when the "synchronize" category exists; it sets up the sync-strategy list, the
     * cloud-service list and the mobile-sync switch from ILPBookSettingsHelper.
     */
    protected void initCloudSyncSettings() {
        PreferenceCategory cloudCategory = (PreferenceCategory)findPreference("synchronize");
        if (cloudCategory != null) {
            cloudCategory.setTitle(LocalizedString.getInstance().lookup("ALL_CLOUD_LABEL"));
            cloudCategory.setSummary(LocalizedString.getInstance().lookup("ALL_CLOUD_FOOTER"));

            syncCloudService = (ListPreference) findPreference("syncCloudService");
            SwitchPreference syncMobile = (SwitchPreference) findPreference("syncMobile");

            syncStrategy = (ListPreference) findPreference("syncStrategy");
            // The strategy list has two fixed values, each a localization key whose lookup gives
            // the matching label at the same index.
            List<CharSequence> syncStrategyValues = new ArrayList<>();
            syncStrategyValues.add("EBOOK_SYNCHRONIZE_ON_LEAVE");
            syncStrategyValues.add("EBOOK_SYNCHRONIZE_MANUALLY");
            List<CharSequence> syncStrategyLabels = new ArrayList<>();
            syncStrategyLabels.add(LocalizedString.getInstance().lookup("EBOOK_SYNCHRONIZE_ON_LEAVE"));
            syncStrategyLabels.add(LocalizedString.getInstance().lookup("EBOOK_SYNCHRONIZE_MANUALLY"));

            String syncStrategyDataLabel = LocalizedString.getInstance().lookup("EBOOK_DATASYNCH_SYNCHRONIZE_LABEL");
            syncStrategy.setTitle(syncStrategyDataLabel);
            // The label array is sized from the value list, which works because both lists hold
            // exactly two items.
            syncStrategy.setEntries(syncStrategyLabels.toArray(new CharSequence[syncStrategyValues.size()]));
            syncStrategy.setEntryValues(syncStrategyValues.toArray(new CharSequence[syncStrategyValues.size()]));
            syncStrategy.setValue(ILPBookSettingsHelper.instance().getSynchronizeStrategy());
            syncStrategy.setSummary(LocalizedString.getInstance().lookup(ILPBookSettingsHelper.instance().getSynchronizeStrategy()));

            syncCloudService.setTitle(LocalizedString.getInstance().lookup("CLOUD_SERVICES"));

            List<CharSequence> cloudServiceValues = new ArrayList<CharSequence>();
            List<CharSequence> cloudServiceLabels = new ArrayList<CharSequence>();
            // Only the services returned by supportedCloudServices(true) are offered; each stores
            // its enum name as the value and shows its localized name.
            for (CloudServiceType type : ILPBookSettingsHelper.instance().supportedCloudServices(true)) {
                // Storing the enum name lets the change handler turn the value back into a type
                // with CloudServiceType.valueOf.
                cloudServiceValues.add(type.name());
                cloudServiceLabels.add(type.localizedName());
            }
            CloudServiceType cloudServiceType = ILPBookSettingsHelper.instance().getCloudServiceType();

            syncCloudService.setEntries(cloudServiceLabels.toArray(new CharSequence[cloudServiceLabels.size()]));
            syncCloudService.setEntryValues(cloudServiceValues.toArray(new CharSequence[cloudServiceValues.size()]));
            // The currently configured type is selected and its localized name shown as the
            // summary.
            syncCloudService.setValue(cloudServiceType.name());
            syncCloudService.setSummary(cloudServiceType.localizedName());

            syncMobile.setTitle(LocalizedString.getInstance().lookup("CLOUD_SYNC_3G"));
            syncMobile.setChecked(ILPBookSettingsHelper.instance().isSyncWith3G());

            // The mobile-sync switch is kept only while the SIM reports SIM_STATE_READY; otherwise
            // it is disabled and removed from the category.
            TelephonyManager tm = (TelephonyManager) getActivity().getApplicationContext().getSystemService(getActivity().TELEPHONY_SERVICE);
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                syncMobile.setEnabled(true);
            } else {
                syncMobile.setEnabled(false);
                cloudCategory.removePreference(syncMobile);
            }
        }
    }

    /**
     * Dispatches on the changed key; each branch reads the new value from SharedPreferences and
     * writes it into the matching settings helper, refreshing list summaries where needed. Unknown
     * keys fall through all branches, and any exception thrown inside is logged instead of
     * propagating to the preference framework.
     */
    private void handlePropertyChangeEvent(SharedPreferences sharedPreferences, String key) {
        try {
            // A blank key is logged and ignored.
            if (StringUtils.isBlank(key)) {
                logger.warn("Empty key in setValues");
                return;
            }
            // The new simple-UI value is stored at once and the user is asked to restart; Yes
            // restarts the app, while No or Cancel writes back the opposite value, restoring the
            // previous one in the helper only, not in the switch's stored preference.
            if(key.equals("simpleUI")) {
                final boolean value = sharedPreferences.getBoolean(key, false);
                ILPSettingsHelper.instance().setSimpleUI(value);
                ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("message.preferences.restart", new ViewHelper.OnResultCallback() {
                    @Override
                    public void onYes() {
                        AndroidSystemHelper.restartApp();
                    }

                    @Override
                    public void onNo() {
                        ILPSettingsHelper.instance().setSimpleUI(!value);
                    }

                    @Override
                    public void onCancel() {
                        ILPSettingsHelper.instance().setSimpleUI(!value);
                    }
                });
            }
            if(key.equals("processed")) {
                String value = sharedPreferences.getString(key, "");
                ILPSettingsHelper.instance().setMarkTopic(value);
                // The summary is reread from the helper after storing, so it shows the localized
                // text of the key actually kept.
                processedPreference.setSummary(LocalizedString.getInstance().lookup(ILPSettingsHelper.instance().getMarkTopic()));
            }

            if(key.equals("drawingEditor")) {
                String value = sharedPreferences.getString(key, "");
                ILPSettingsHelper.instance().setExerciseDrawEditor(value);
                drawingEditorPreference.setSummary(LocalizedString.getInstance().lookup(ILPSettingsHelper.instance().getExerciseDrawEditor()));
            }

            if(key.equals("directAnnotationMode")) {
                boolean value = sharedPreferences.getBoolean(key, false);
                ILPSettingsHelper.instance().setDirectImageAnnotation(value);
            }

            if( key.equals("navigateSwipe")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPSettingsHelper.instance().setEbookNavigateSwipe(value);
            }

            if( key.equals("highlightSwipe")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPSettingsHelper.instance().setEbookHighlightSwipe(value);
            }

            if( key.equals("showPageNumber")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPSettingsHelper.instance().setShowPageNumber(value);
            }

            // The summary is first set to the chosen entry and then replaced with the lookup of
            // the strategy the helper now holds.
            if (key.equals("syncStrategy")) {
                syncStrategy.setSummary(syncStrategy.getEntry());
                ILPBookSettingsHelper.instance().setSynchronizeStrategy(syncStrategy.getValue() + "");
                syncStrategy.setSummary(LocalizedString.getInstance().lookup(ILPBookSettingsHelper.instance().getSynchronizeStrategy()));
            }

            // The stored value is parsed back into a CloudServiceType; a name that is not a
            // constant makes valueOf throw, and the outer catch logs it.
            if (key.equals("syncCloudService")) {
                String label = (String) syncCloudService.getEntry();
                syncCloudService.setSummary(label);
                String stringType = syncCloudService.getValue();
                CloudServiceType type = CloudServiceType.valueOf(stringType);

                List<String> restrictionNamesList = new ArrayList<>();

                // isCloudAllowedForReason fills restrictionNamesList; if the type is refused the
                // helper falls back to CLOUD_SERVICE_NONE and only the first reason is shown, e.g.
                // reasons [r1, r2] display r1. The list preference itself still holds the chosen
                // name.
                if(!ILPBookHelper.isCloudAllowedForReason(type, restrictionNamesList)) {
                    ILPBookSettingsHelper.instance().setCloudServiceType(CloudServiceType.CLOUD_SERVICE_NONE);
                    if(restrictionNamesList.size() > 0) {
                        String message = restrictionNamesList.get(0);
                        ILPBaseRegistry.instance().getViewHelper().say(message, LocalizedString.getInstance().lookup("label.ok"));
                    }
                } else {
                    ILPBookSettingsHelper.instance().setCloudServiceType(type);
                }

                // Runs whether the chosen type was accepted or replaced by CLOUD_SERVICE_NONE,
                // followed by reinitializing the sharing service.
                configureCloudService();
                ILPSharingService.instance().initializeSharingService();
            }

            if( key.equals("downloadMedia")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPSettingsHelper.instance().setDownloadMedia(value);
            }

            // Same confirm-restart pattern as simple UI: the value is stored immediately and
            // flipped back on No or Cancel.
            if (key.equals("examMode")) {
                final java.lang.Boolean value = sharedPreferences.getBoolean(key, false);
                ILPBaseSettingsHelper.instance().setExamMode(value);
                ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("message.preferences.restart", new ViewHelper.OnResultCallback() {
                    @Override
                    public void onYes() {
                        AndroidSystemHelper.restartApp();
                    }

                    @Override
                    public void onNo() {
                        ILPBaseSettingsHelper.instance().setExamMode(!value);
                    }

                    @Override
                    public void onCancel() {
                        ILPBaseSettingsHelper.instance().setExamMode(!value);
                    }
                });
            }

            if( key.equals("syncMedia")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPBookSettingsHelper.instance().setCloudSyncMedia(value);
            }

            if( key.equals("syncMobile")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPBookSettingsHelper.instance().setSyncWith3G(value);
            }

            if( key.equals("syncEncrypted")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPBookSettingsHelper.instance().setCloudEncryptMedia(value);
            }

            if( key.equals("autoRegisterLicenses")) {
                Boolean value = sharedPreferences.getBoolean(key, false);
                ILPBookSettingsHelper.instance().setAutoUnregisterLicenses(value);
            }
        } catch (Exception e) {
            logger.error("Could not set values: ", e);
        }
    }

    /**
     * Applies the selected cloud service in two stages and ends by posting cloudSyncStateChanged.
     * First, if a service other than none is selected but the user is not allowed to use the
     * cloud, it shows a notice, resets the service to none, posts an event with an empty detail
     * map and returns. Second, if cloud transfers are allowed it resets the last sync dates and
     * connects; otherwise it warns that the network is unavailable and adds state
     * CLOUD_STATE_NOCLOUD to the detail.
     */
    private void configureCloudService() {
        Map<String, Object> eventDetail = new HashMap<>();

        try {
            if(ILPBookSettingsHelper.instance().getCloudServiceType() != CloudServiceType.CLOUD_SERVICE_NONE && ! ILPBookRegistry.instance().isAllowedToUseCloud()) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.cloud.user.notAllowed");
                logger.warn("User may not use the cloud due to a restriction on a user property. Disabeling");
                ILPBookSettingsHelper.instance().setCloudServiceType(CloudServiceType.CLOUD_SERVICE_NONE);
                eventBroker.post("cloudSyncStateChanged", eventDetail);
                return;
            }
        } catch (Exception e) {
            logger.error("Could not check for cloud.disallowed", e);
        }

        if(ILPBookRegistry.instance().getCloudService().isAllowCloudTransfers()) {
            ILPSynchronizer.instance().setAllLastSyncDatesToDistantPast();
            connectWithCloud();
        } else {
            ILPBaseRegistry.instance().getViewHelper().alertWarning(LocalizedString.getInstance().lookup("message.network.notAvailable"), LocalizedString.getInstance().lookup("label.ok"));
            eventDetail.put("state", CloudState.CLOUD_STATE_NOCLOUD);
        }
        // Posted for both outcomes of the transfer check; the connect path sends an empty detail
        // map.
        eventBroker.post("cloudSyncStateChanged", eventDetail);
    }

    /**
     * Sets the temporary disable-synchronize flag before initializing the cloud service, then
     * starts synchronizing all courses with both flags false.
     */
    private void connectWithCloud() {
        ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
        ILPBookRegistry.instance().getCloudService().initializeCloudService();
        ILPSynchronizer.instance().synchronizeAllCourses(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh dialog replaces any previous one each time the fragment resumes.
        progressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView so the listener stops receiving changes once
        // the fragment is destroyed.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Every progress-indicator method posts its dialog update with runOnUiThread, so callers on
     * other threads still touch the dialog only on the UI thread. The float is truncated, e.g.
     * 42.9 becomes 42.
     */
    @Override
    public void setProgress(final float progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress((int) progress);
            }
        });
    }

    @Override
    public void setActivity(final String activity) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(activity);
            }
        });
    }

    @Override
    public void showProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }

    @Override
    public void hideProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The result callbacks of the indicator interface are empty, so finishing has no visible
     * effect on this screen.
     */
    @Override
    public void finishWithFailure(IAAbstractResult result) {
    }

    @Override
    public void finishWithSuccess() {
    }

    @Override
    public void finishWithWarning(List<IADetailResult> results) {
    }

    @Override
    public void scrollTo() {
    }
}
