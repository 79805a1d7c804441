/*
 * Fills the phone sharing menu with option entries, each of which forwards a tap to a navigation
 * method of the sharing view controller. initOptionsHolder finds that controller through the
 * fragment registered for the "sharing" perspective and builds the holders. drawOptions then
 * rebuilds the shared options list from them and notifies the adapter. The four sharing entries
 * depend on the ILPBase.config.sharing flag, and the cloud and recovery entries are always listed.
 */
package ch.miretec.ilp.android.config.phone;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.detailview.fragments.SharingViewFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.sh.ILPSharingViewController;

public class ILPSharingPhoneMenu extends ILPAbstractPhoneMenu {
    /**
     * These four holders stay null when the sharing flag is false at initOptionsHolder time; the
     * cloud and backup holders are always built.
     */
    private AndroidOptionMenuHolder dossierOptionHolder;
    private AndroidOptionMenuHolder transactionOptionHolder;
    private AndroidOptionMenuHolder memberGroupsOptionHolder;
    private AndroidOptionMenuHolder adminGroupsOptionHolder;
    private AndroidOptionMenuHolder cloudOptionHolder;
    private AndroidOptionMenuHolder backupOptionHolder;

    /**
     * Initialize the option holders.
     */
    @Override
    protected void initOptionsHolder() {
        // Both casts assume the "sharing" perspective holder is an AndroidTabBarHolder whose
        // fragment is a SharingViewFragment; otherwise a ClassCastException stops initialisation
        // before any holder is built.
        AndroidTabBarHolder androidTabBarHolder = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId("sharing");
        SharingViewFragment sharingFragment = (SharingViewFragment) androidTabBarHolder.getPerspectiveFragment();
        // Declared final so each anonymous action below can capture it; every tap calls into this
        // one controller.
        final ILPSharingViewController svc = (ILPSharingViewController) sharingFragment.getViewController();
        // The flag defaults to true when the key is unset, so the sharing entries are built unless
        // configuration turns them off.
        if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", true)) {
            dossierOptionHolder = new AndroidOptionMenuHolder(
                    "label.sharing.dossier",
                    "icons/phone/sharingDossier_phone.png",
                    false,
                    new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                        @Override
                        public void onClick() {
                            svc.navigateToPreparedTransactions();
                        }
                    });
            transactionOptionHolder = new AndroidOptionMenuHolder(
                    "label.sharing.transaction",
                    "icons/phone/sharingTransaction_phone.png",
                    false,
                    new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                        @Override
                        public void onClick() {
                            svc.navigateToTransactionOverview();
                        }
                    });
            adminGroupsOptionHolder = new AndroidOptionMenuHolder(
                    "sharing.label.groupsAdminister",
                    "icons/phone/sharingAdmin_phone.png",
                    false,
                    new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                        @Override
                        public void onClick() {
                            svc.navigateToOwnedGroupsView();
                        }
                    });
            memberGroupsOptionHolder = new AndroidOptionMenuHolder(
                    "sharing.label.memberships",
                    "icons/phone/sharingGroup_phone.png",
                    false,
                    new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                        @Override
                        public void onClick() {
                            svc.navigateToJoinedGroupsView();
                        }
                    });
        }
        // Cloud and recovery holders are built regardless of the sharing flag.
        cloudOptionHolder = new AndroidOptionMenuHolder(
                "sharing.label.cloud",
                "icons/phone/cloud_phone.png",
                false,
                new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                    @Override
                    public void onClick() {
                        svc.navigateToCloudView();
                    }
                });
        backupOptionHolder = new AndroidOptionMenuHolder(
                "sharing.label.recoveryManager",
                "icons/phone/recovery_phone.png",
                false,
                new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                    @Override
                    public void onClick() {
                        svc.navigateToRecoveryManagerView();
                    }
                });
    }

    /**
     * Cause the option view to clear the data and reset it with the option holders instances.
     */
    @Override
    protected void drawOptions() {
        // Clearing first keeps repeated calls from appending duplicates to the list the adapter
        // shows.
        optionsList.clear();
        // Uses the same key and default as initOptionsHolder, so the four sharing holders are
        // added under the same condition that built them. With the flag false, the list holds just
        // the cloud and recovery entries, in that order.
        if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", true)) {
            optionsList.add(dossierOptionHolder);
            optionsList.add(transactionOptionHolder);
            optionsList.add(adminGroupsOptionHolder);
            optionsList.add(memberGroupsOptionHolder);
        }
        optionsList.add(cloudOptionHolder);
        optionsList.add(backupOptionHolder);
        // Tells the adapter the list changed, so the visible rows are redrawn in the order added
        // above.
        optionsAdapter.notifyDataSetChanged();
    }

    protected String getTitle() {
        // The title text is the localized value of the "sharing.label" key.
        return LocalizedString.getInstance().lookup("sharing.label");
    }

    @Override
    protected void initLeftMenuButton() {
        // NO OP
    }

    @Override
    protected void initRightMenuButton() {
        // NO OP
    }
}
