package ch.miretec.ilp.vc.sh;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSharing;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.ViewHelper.OnResultCallback;
import ch.miretec.ilp.base.he.WebHelper.UIWebViewNavigationType;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudServiceType;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup.GroupAdminState;
import ch.miretec.ilp.book.mo.ILPGroup.GroupMemberState;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharing.SharedModelType;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction.TransactionDirectionType;
import ch.miretec.ilp.book.mo.ILPSharingTransaction.TransactionState;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.book.syn.ILPSynchBackup;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController.BrowserViewControllerDelegate;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;

import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPSharingViewController extends ILPAbstractWebV2ViewController {
  /**
   * Profile-defaults key for the "don't show again" choice on the member migration warning.
   * handleRequestDismissMigrationInfoPermanently writes true under it and
   * navigateToJoinedGroupsView reads it, so once set the warning stays hidden for that profile.
   */
  private static final String USER_PROFILE_DEFAULTS_DISMISS_MIGRATION_INFORMATION = "dismiss.migration.information";

  /**
   * Page size for the transaction overview. The "limit" parameter of a navigation/transactions
   * link can only switch transactionLimit between this value and 0, and 0 lists every non-deleted
   * transaction.
   */
  private static final Long DEFAULT_TRANSACTION_DISPLAY_NUMBER = 10L;

  /**
   * Course manager singleton captured once per controller; most fetches go through it, though
   * several methods call ILPCourseManager.instance() directly instead.
   */
  private ILPCourseManager courseManager = ILPCourseManager.instance();

  /**
   * Set once by setInitialized and never cleared in this class, so isInitialized reports whether
   * the first automatic navigation has been triggered.
   */
  private boolean initialized = false;

  /**
   * Row limit passed to fetchAllNonDeletedTransactions by the overview thread. The router writes
   * it on the request thread and the overview reads it later on a worker thread; when it is 0 the
   * builder also receives false as its second argument.
   */
  private Long transactionLimit;

  public ILPSharingViewController(UIWebViewSharing webView, BrowserViewControllerDelegate delegate) {
    super(webView, delegate);

    // The builder must be an ILPSharingHTMLBuilder because the getHtmlBuilder override casts to
    // that type; installing a builder of another type later would make every page method fail with
    // a ClassCastException.
    setHtmlBuilder(new ILPSharingHTMLBuilder(this));

    // Starts with the default page size of 10 rows.
    transactionLimit = DEFAULT_TRANSACTION_DISPLAY_NUMBER;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Sets the flag and immediately runs the start-page selection, so a second call repeats the
   * navigation even though the flag is already true.
   */
  public void setInitialized() {
    initialized = true;
    navigateToMostAppropriateView();
  }

  public void loadDummy() {
    // Renders the bare page structure without data and sets it synchronously, without the worker
    // thread and pageLoaded reset the navigate methods use.
    String html = getHtmlBuilder().getStructureHtml();
    html = getHtmlBuilder().finalizeHtml(html);
    webView.setText(html);
  }

  public void installDOMCompletionListener(String resolveUrl) {
    // The script waits for DOMContentLoaded and then calls location.replace, so the redirect
    // happens only after the current document is parsed and does not add a history entry.
    // resolveUrl is pasted between single quotes without escaping, so it must not contain a single
    // quote. Example: resolveUrl "x" gives a listener ending in window.location.replace('x');.
    String script =
      "document.addEventListener(\"DOMContentLoaded\", () => { "
        + "window.location.replace('"
        + resolveUrl
        + "'); "
        + "});";

    webView.execute(script);
  }

  /**
   * True as soon as one group is in GROUP_ADMIN_STATE_TRANSITION; an empty list gives false. The
   * transaction pages and the owned and joined group views use it to decide whether migration
   * information replaces or accompanies their normal content.
   */
  public boolean containsGroupsToMigrate(List<ILPGroup> allGroups) {
    for (ILPGroup group : allGroups) {
      if (group.getGroupAdminState() == GroupAdminState.GROUP_ADMIN_STATE_TRANSITION) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ILPSharingHTMLBuilder getHtmlBuilder() {
    return (ILPSharingHTMLBuilder) super.getHtmlBuilder();
  }

  String getSharingIconCss(ILPSharing sharing) {
    // Permission-definition sharings get a CSS class from their permission key; every other model
    // type, and a permission key matching neither string, falls back to
    // sharingModelType.getCssClass(). Example: key "permission.sharing.exercise.solution" returns
    // "permissionExerciseSolution". For a permission-definition sharing the definition, its type
    // definition and its key must all be non-null, or the chain throws.
    SharedModelType sharingModelType = sharing.getSharedModelType();
    if (sharingModelType == SharedModelType.SHARED_MODEL_TYPE_PERMISSION_DEFINITION) {
      if (sharing
        .getPermissionDefinition()
        .getPermissionTypeDefinition()
        .getPermissionKey()
        .equals("permission.sharing.exercise.correction")) {
        return "permissionExerciseCorrection";
      } else if (sharing
        .getPermissionDefinition()
        .getPermissionTypeDefinition()
        .getPermissionKey()
        .equals("permission.sharing.exercise.solution")) {
        return "permissionExerciseSolution";
      }
    }
    return sharingModelType.getCssClass();
  }

  public void navigateToMostAppropriateView() {
    // Every input is gathered before deciding, and the order of the if-chain picks the page: an
    // admin with an open transaction always lands on prepared transactions before group ownership
    // is considered. Example: logged in, sharing on, transfers allowed, admin, no open
    // transaction, owns groups and no transactions: no branch before the inner else matches, so
    // the cloud view opens.
    ILPUser user = ILPBookRegistry.instance().getCurrentUser();
    boolean isUserLoggedIn = ILPBookSettingsHelper.instance().isLoggedIn();
    boolean isAllowedCloudTransfers = ILPBookRegistry.instance().getCloudService().isAllowCloudTransfers();
    boolean isGroupAdmin = ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isGroupAdmin();
    boolean hasOpenTransaction = ILPSharingManagerV2.instance().hasOpenTransaction();
    // True when fetchAllTransactions returns at least one transaction of any direction.
    boolean hasReceivedTransactionsPresent =
      ILPCourseManager.instance().fetchAllTransactions().size() > 0 ? true : false;
    boolean hasOwnedGroups = CollectionUtils.isNotEmpty(ILPCourseManager.instance().fetchOwnedGroups(user));
    // The "ILPBase.config.sharing" key counts as off when missing. When sharing is off or the user
    // is logged out, only the cloud view is offered.
    boolean sharingEnabled = ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false);

    // When cloud transfers are not allowed none of the first five branches can match, so such
    // users also reach the cloud view through the inner else.
    if (isUserLoggedIn && sharingEnabled) {
      if (isAllowedCloudTransfers && isGroupAdmin && hasOpenTransaction) {
        browserDelegate.willStartLoadingPage();
        navigateToPreparedTransactions();
        // Each branch posts the item name matching the page it opened, one of "transactions",
        // "groupAdmin", "groupMember" or "cloud", so listeners of "sharingIconSelected" learn
        // which page was chosen.
        sendSelectItemEvent("transactions");
        return;
      } else if (isAllowedCloudTransfers && isGroupAdmin && !hasOwnedGroups) {
        // Show the ownedGroups view
        browserDelegate.willStartLoadingPage();
        navigateToOwnedGroupsView();
        sendSelectItemEvent("groupAdmin");
        return;
      } else if (isAllowedCloudTransfers && !isGroupAdmin && !hasReceivedTransactionsPresent) {
        // We are no group admin, ergo show the joined groups overview
        browserDelegate.willStartLoadingPage();
        navigateToJoinedGroupsView();
        sendSelectItemEvent("groupMember");
        return;
      } else if (isAllowedCloudTransfers && !isGroupAdmin && hasReceivedTransactionsPresent) {
        // We are no group admin, ergo show the overview for received transactions
        browserDelegate.willStartLoadingPage();
        navigateToTransactionOverview(false);
        sendSelectItemEvent("transactions");
        return;
      } else if (isAllowedCloudTransfers && isGroupAdmin && hasReceivedTransactionsPresent) {
        navigateToTransactionOverview(false);
        sendSelectItemEvent("transactions");
        return;
      } else {
        browserDelegate.willStartLoadingPage();
        navigateToCloudView();
        sendSelectItemEvent("cloud");
        return;
      }
    } else {
      navigateToCloudView();
      sendSelectItemEvent("cloud");
    }
  }

  private void sendSelectItemEvent(String name) {
    // The payload is a one-entry map, for example {"item" = "cloud"}.
    Map<String, Object> itemObj = new HashMap<>();
    itemObj.put("item", name);
    ILPViewRegistry.instance().getViewMediator().postEvent("sharingIconSelected", itemObj);
  }

  public void navigateToTransactionOverview() {
    // Passes false as the refresh flag, which reaches importTransactions unchanged.
    this.navigateToTransactionOverview(false);
  }

  public void navigateToTransactionOverview(boolean refresh) {
    // Run in new thread to show overlay processing...
    new Thread(new Runnable() {
      @Override
      public void run() {
        String html = "";

        // Runs before any check so a cloud service that reports itself unavailable is initialized
        // before the import below needs it.
        assureCloudConnected();

        ILPUser user = ILPBookRegistry.instance().getCurrentUser();
        List<ILPGroup> admingroups = courseManager.fetchOwnedGroups(user);

        // Precedence: the welcome page wins over migration info, which wins over the transaction
        // list; the import is only attempted when both earlier checks fail.
        if (shouldShowSharingWelcome()) {
          html = getHtmlBuilder().getWelcomeFor("transactions");
        } else if (containsGroupsToMigrate(admingroups)) {
          html = getHtmlBuilder().getMigrationInfoViewForTransactionContext();
        } else {
          try {
            showOverlayProcessing(LocalizedString.getInstance().lookup("sharing.label.transactions.importing"));
            ILPSharingManagerV2.instance().importTransactions(refresh);

            List<ILPSharingTransaction> transactions =
              courseManager.fetchAllNonDeletedTransactions(transactionLimit);

            // A null or empty result shows the transactions welcome page instead of an empty list.
            // The builder's second argument is false only when transactionLimit is 0.
            if (transactions != null && transactions.size() >= 1) {
              html =
                getHtmlBuilder()
                  .getTransactionOverviewForTransactions(
                    transactions,
                    (transactionLimit.longValue() == 0) ? false : true
                  );
            } else {
              html = getHtmlBuilder().getWelcomeFor("transactions");
            }
          } catch (Exception e) {
            logger.error("Could not import transaction, reason: ", e);
            html = getHtmlBuilder().finalizeHtml(getHtmlBuilder().getStructureHtml());
            addPreparedBoxMessage("", LocalizedString.getInstance().lookup("message.internalError"), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
          } finally {
            // The overlay is shown only on this path and hidden here in finally; the welcome and
            // migration paths never show it.
            hideOverlayProcessing();
          }
        }
        pageLoaded = false;
        // Copied into an effectively final local because the inner Runnable cannot capture the
        // reassigned html variable.
        String finalHtml = html;
        ILPViewRegistry
          .instance()
          .getViewMediator()
          .runInUIThread(
            new Runnable() {
              public void run() {
                webView.setText(finalHtml);
                // Messages queued with addPreparedBoxMessage during the build are injected only
                // after setText, so they are placed into the page that was just set.
                injectAllPreparedBoxMessages();
              }
            }
          );
      }
    })
      .start();
  }

  public void navigateToPreparedTransactions() {
    // Same welcome and migration checks as the overview, but without an import or processing
    // overlay; it renders the current open transaction against the user's owned groups.
    new Thread(new Runnable() {
      @Override
      public void run() {
        String html = "";

        assureCloudConnected();

        ILPUser user = ILPBookRegistry.instance().getCurrentUser();
        List<ILPGroup> admingroups = courseManager.fetchOwnedGroups(user);

        if (shouldShowSharingWelcome()) {
          html = getHtmlBuilder().getWelcomeFor("transactions");
        } else if (containsGroupsToMigrate(admingroups)) {
          html = getHtmlBuilder().getMigrationInfoViewForTransactionContext();
        } else {
          ILPSharingTransaction currentTransaction = ILPSharingManagerV2.instance().getCurrentOpenTransaction();
          List<ILPGroup> groups = admingroups;

          // Without owned groups the page still renders, with a warning box built from the
          // "nogroup" texts queued for injection after setText.
          if (groups.isEmpty()) {
            String title =
              LocalizedString.getInstance().lookup("sharing.text.messageBox.transaction.nogroup.title");
            String text =
              LocalizedString.getInstance().lookup("sharing.text.messageBox.transaction.nogroup.text");

            ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
              title,
              text,
              WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
              WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
              false
            );
            addPreparedBoxMessage(message);
          }
          html = getHtmlBuilder().getPreparedSharingTransactionView(currentTransaction, groups);
        }
        pageLoaded = false;
        String finalHtml = html;
        ILPViewRegistry
          .instance()
          .getViewMediator()
          .runInUIThread(
            new Runnable() {
              public void run() {
                webView.setText(finalHtml);
                injectAllPreparedBoxMessages();
              }
            }
          );
      }
    })
      .start();
  }

  public void navigateToOwnedGroupsView() {
    // The overlay is shown for the whole build and hidden in finally, so it disappears on every
    // path, including exceptions thrown before the UI post.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String html = "";

          showOverlayProcessing(LocalizedString.getInstance().lookup("label.load"));
          assureCloudConnected();

          ILPUser user = ILPBookRegistry.instance().getCurrentUser();
          List<ILPGroup> groups = courseManager.fetchOwnedGroups(user);

          // Users who are not allowed to share also get the owned-groups welcome page, besides the
          // shouldShowSharingWelcome case.
          if (
            shouldShowSharingWelcome() || !ILPBookRegistry.instance().isAllowedToShare()
          ) {
            html = getHtmlBuilder().getWelcomeFor("ownedGroups");
          } else {
            // The migration check runs twice: a hit on the local data shows the migration view
            // without any download; otherwise groups are downloaded and checked again below.
            if (containsGroupsToMigrate(groups)) {
              html = getHtmlBuilder().getMigrationViewForOwnedGroupsContext();
            } else {
              try {
                // A failed download is only logged; the page is then built from the owned groups
                // stored locally.
                ILPSharingManagerV2.instance().downloadAndImportExistingGroupsAndMembers(false);
              } catch (Exception e) {
                logger.error("Could not download existing admin groups & members", e);
              }

              // Fetches the owned groups again, so the check sees the downloaded state.
              groups = courseManager.fetchOwnedGroups(user);
              if (containsGroupsToMigrate(groups)) {
                String title = LocalizedString.getInstance().lookup("sharing.text.migration.info.owner.title");
                String text =
                  LocalizedString.getInstance().lookup("sharing.text.migration.info.owner.message");

                ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
                  title,
                  text,
                  WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
                  WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                  true
                );

                // The command goes back through the router to handleRequestMigrateGroups, and
                // "location=ownedGroups" makes it return to this view afterwards. The "groups"
                // value joins the pks of all owned groups with commas, for example pks 4 and 9
                // give "4,9"; handleRequestMigrateGroups does not read it and selects the groups
                // in transition itself.
                String locationUrl = "admin/migrateGroups?location=ownedGroups";
                locationUrl =
                  StringHelper.addURLParameterToString(
                    locationUrl,
                    "groups",
                    groups
                      .stream()
                      .map(g -> String.valueOf(g.getPk()))
                      .collect(Collectors.joining(","))
                  );
                message.addCommand(
                  new ILPWebV2BoxMessageCommand(locationUrl, "migrate.all.groups")
                );
                addPreparedBoxMessage(message);
              }

              html = getHtmlBuilder().getOwnedGroupsOverviewForGroups(groups);
            }
          }

          String finalHtml = html;
          ILPViewRegistry
            .instance()
            .getViewMediator()
            .runInUIThread(
              new Runnable() {
                public void run() {
                  webView.setText(finalHtml);
                }
              }
            );

        } finally {
          hideOverlayProcessing();
        }
      }
    })
      .start();
  }

  public void navigateToJoinedGroupsView() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String html = "";

          showOverlayProcessing(LocalizedString.getInstance().lookup("label.load"));
          assureCloudConnected();

          if (shouldShowSharingWelcome()) {
            html = getHtmlBuilder().getWelcomeFor("joinedGroups");
          } else {
            try {
              // Member groups are downloaded first so the joined and pending lists below are
              // current; a failure is logged and the local lists are used.
              ILPSharingManagerV2.instance().downloadAndImportExistingGroupsAndMembers(false);
            } catch (Exception e) {
              logger.error("Could not download existing member groups", e);
            }

            ILPUser user = ILPBookRegistry.instance().getCurrentUser();
            // Pending groups are appended to the list from getJoinedGroups so both appear in one
            // page.
            List<ILPGroup> groups = user.getJoinedGroups();
            groups.addAll(user.getPendingGroups());

            boolean dismissMigrationInformationPermanently =
              UserDefaults
                .profileDefaults()
                .booleanForKey(USER_PROFILE_DEFAULTS_DISMISS_MIGRATION_INFORMATION);

            // The warning is skipped once the user chose "don't show again"; its
            // "permDismissMigrationInfo" command reaches
            // handleRequestDismissMigrationInfoPermanently through the router and sets the flag
            // read here.
            if (
              !dismissMigrationInformationPermanently && containsGroupsToMigrate(groups)
            ) {
              String msg_title =
                LocalizedString
                  .getInstance()
                  .lookup("sharing.text.messageBox.group.migration.member.title");
              String msg =
                LocalizedString.getInstance().lookup("sharing.text.messageBox.group.migration.member");

              ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
                msg_title,
                msg,
                WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                true
              );

              String locationUrl = "permDismissMigrationInfo";
              message.addCommand(
                new ILPWebV2BoxMessageCommand(
                  locationUrl,
                  LocalizedString.getInstance().lookup("label.dont.show.again")
                )
              );
              addPreparedBoxMessage(message);
            }

            // Groups where the current user's membership role is owner are dropped, so only groups
            // held as a non-owner remain; groups without a membership row stay. Removal goes
            // through the iterator because removing from the list inside a for-each loop would
            // throw ConcurrentModificationException.
            for (Iterator<ILPGroup> it = groups.iterator(); it.hasNext();) {
              ILPGroup g = it.next();
              ILPGroup_User member = ILPCourseManager.instance().fetchGroupUserByGroupAndUser(g, user);

              if (
                member != null && member.getRole() == ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER
              ) {
                it.remove();
              }
            }

            html = getHtmlBuilder().getJoinedGroups(groups);
          }

          String finalHtml = html;
          ILPViewRegistry
            .instance()
            .getViewMediator()
            .runInUIThread(
              new Runnable() {
                public void run() {
                  webView.setText(finalHtml);
                }
              }
            );
        } finally {
          hideOverlayProcessing();
        }
      }
    })
      .start();
  }

  public void navigateToRecoveryManagerView() {
    // Runs synchronously on the calling thread. Callers are the navigation link,
    // handleRequestCreateFullBackup through the UI thread, and handleRequestDeleteBackups.
    List<ILPSynchBackup> backups = ILPSynchronizer.instance().getSynchBackups();
    String recoveryManagerHtml = getHtmlBuilder().getRecoveryManagerView(backups);
    webView.setText(recoveryManagerHtml);
  }

  public void navigateToCloudView() {
    // With a cloud service chosen, the connection check and HTML build run on the calling thread
    // and only setText is posted to the UI thread.
    if (
      ILPBookSettingsHelper.instance().getCloudServiceType() != CloudServiceType.CLOUD_SERVICE_NONE
    ) {
      assureCloudConnected();
      String html = getHtmlBuilder().getCloudView();
      ILPViewRegistry
        .instance()
        .getViewMediator()
        .runInUIThread(
          new Runnable() {
            public void run() {
              webView.setText(html);
            }
          }
        );
    } else {
      // With no cloud service, two independent threads start: one clears pageLoaded and posts the
      // cloud welcome page, the other builds the welcome side panel and shows it through
      // setAndShowDetail. Nothing orders them, so the panel may be set before or after the main
      // page.
      new Thread(new Runnable() {
        @Override
        public void run() {
          pageLoaded = false;
          browserDelegate.willStartLoadingPage();
          String html = getHtmlBuilder().getWelcomeFor("cloud");
          ILPViewRegistry
            .instance()
            .getViewMediator()
            .runInUIThread(
              new Runnable() {
                public void run() {
                  webView.setText(html);
                }
              }
            );
        }
      })
        .start();

      new Thread(new Runnable() {
        @Override
        public void run() {
          String detailHtml = getHtmlBuilder().getSidePopForSharingWelcome();
          setAndShowDetail(detailHtml);
        }
      })
        .start();
    }
  }

  protected void assureCloudConnected() {
    // Does nothing when no cloud service is chosen or the device reports no network. Only when the
    // cloud service reports itself unavailable is it initialized, with the sharing service
    // initialized right after it; failures are not caught here and reach the caller.
    if (
      ILPBookSettingsHelper.instance().getCloudServiceType() != CloudServiceType.CLOUD_SERVICE_NONE
    ) {
      // check for network availability
      if (UIDevice.currentDevice().networkAvailable(false)) {
        // check if cloud is available
        if (
          ILPBookRegistry.instance().getCloudService().isCloudServiceAvailable() == false
        ) {
          // connect to cloud
          ILPBookRegistry.instance().getCloudService().initializeCloudService();
          ILPSharingService.instance().initializeSharingService();
        }
      }
    }
  }

  private void showCreateGroupView() {
    // Once the license reports the group limit reached, existing boxes are cleared and a rejection
    // warning is injected instead of opening the creation panel.
    if (
      ILPProfileManager
        .instance()
        .getCurrentProfile()
        .getLicensePermissionManager()
        .hasReachedLimitOfGroups()
    ) {
      removeAllMessageBoxes();
      injectMessageBox(
        new ILPWebV2BoxMessage(
          LocalizedString.getInstance().lookup("sharing.label.group.rejected"),
          LocalizedString.getInstance().lookup("sharing.text.messageBox.group.create.rejected.max.count"),
          WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN
        )
      );
    } else {
      // The creation panel offers every licensed or loaded course; the HTML is built on the
      // calling thread and only setAndShowDetail is posted to the UI thread.
      List<ILPCourseDef> allCourses = courseManager.fetchAllCoursesLicensedOrLoaded();
      String html = getHtmlBuilder().getSidePopCreateGroup(allCourses);
      ILPViewRegistry
        .instance()
        .getViewMediator()
        .runInUIThread(
          new Runnable() {
            public void run() {
              webView.setAndShowDetail(html);
            }
          }
        );
    }
  }

  private void showRequestJoinGroupDetail() {
    // Builds the invite-code panel on the calling thread and posts only setAndShowDetail to the UI
    // thread.
    String html = getHtmlBuilder().getSidePopRequestJoinGroup();
    ILPViewRegistry
      .instance()
      .getViewMediator()
      .runInUIThread(
        new Runnable() {
          public void run() {
            webView.setAndShowDetail(html);
          }
        }
      );
  }

  private void showTransactionDetail(ILPSharingTransaction transaction) {
    // State messages are queued first, then the detail panel is built and shown with
    // setAndShowDetail on the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        String html = "";

        if (
          transaction.getTransactionState() ==
            TransactionState.TRANSACTION_STATE_MISSING_ACCEPT
        ) {
          String title =
            LocalizedString.getInstance().lookup("sharing.label.transaction.state.missingAccept");
          String text = LocalizedString.getInstance().lookup("sharing.message.missingAccept.text");
          // Both commands carry the transaction pk as the "transaction" parameter, for example pk
          // 42 gives "member/acceptTransaction?transaction=42". The router sends them to
          // handleRequestAcceptTransaction and handleRequestMissingGrantedCourse, which re-import
          // this transaction and reopen this panel.
          String yesAcceptUrl = "member/acceptTransaction?transaction=" + transaction.getPk();
          String addMissingCourseUrl =
            "member/addMissingGrantedCourse?transaction=" + transaction.getPk();

          ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
            title,
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN
          );
          message.addCommand(
            new ILPWebV2BoxMessageCommand(
              yesAcceptUrl,
              LocalizedString.getInstance().lookup("sharing.label.forceImportAll")
            )
          );
          message.addCommand(
            new ILPWebV2BoxMessageCommand(
              addMissingCourseUrl,
              LocalizedString.getInstance().lookup("sharing.label.addToGrantedCourses")
            )
          );
          addPreparedBoxMessage(message);
        } else if (
          transaction.getTransactionState() ==
            TransactionState.TRANSACTION_STATE_MISSING_COURSE &&
            UIDevice.currentDevice().networkAvailable(false)
        ) {
          String text =
            LocalizedString.getInstance().lookup("sharing.message.missingCourse.text");

          ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
            "",
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN
          );
          addPreparedBoxMessage(message);
        }

        // Outgoing transactions get the owner panel with their groups; every other direction gets
        // the received-transaction panel.
        if (
          transaction
            .getTransactionType()
            .equals(TransactionDirectionType.TRANSACTION_DIRECTION_OUT)
        ) {
          html = getHtmlBuilder().getSidePopOwnedSharingTransactionDetails(transaction, transaction.getGroups());
        } else {
          html = getHtmlBuilder().getSidePopReceivedSharingTransactionDetails(transaction);
        }
        String finalHtml = html;
        ILPViewRegistry
          .instance()
          .getViewMediator()
          .runInUIThread(
            new Runnable() {
              public void run() {
                webView.setAndShowDetail(finalHtml);
              }
            }
          );
      }
    })
      .start();
  }

  private void showDiscoveredGroupWithCode(final String code) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ILPGroup discoveredGroup = null;

        // Clears existing boxes first so only this lookup's result is visible.
        removeAllMessageBoxes();

        logger.info("Try to discover group with invite code " + code);

        try {
          // A ConnectException becomes a network error box and ends the lookup; other exceptions
          // propagate out of this thread's run.
          discoveredGroup = ILPSharingManagerV2.instance().getGroupInfoFromInviteCode(code);
        } catch (ConnectException ce) {
          String title =
            LocalizedString.getInstance().lookup("sharing.text.messageBox.group.discover.failed");
          String text = LocalizedString.getInstance().lookup("message.network.notAvailable");

          ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
            title,
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
            WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            true
          );
          injectMessageBox(message);
          return;
        }

        // An unknown code yields null; the error box is injected at once and also queued, so a
        // page that injects prepared messages shows it again.
        if (discoveredGroup == null) {
          // No group discovered
          logger.warn("Could not discover group with invite code " + code);
          String title =
            LocalizedString.getInstance().lookup("sharing.text.messageBox.group.join.failed.title");
          String text =
            LocalizedString.getInstance().lookup("sharing.text.messageBox.group.join.failed.message");

          ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
            title,
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
            WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            true
          );

          injectMessageBox(message);
          addPreparedBoxMessage(message);
        } else {
          // Failed conditions only log a warning; the join panel still opens, with the
          // missing-course warning already queued by validateGroupJoinConditions.
          if (!validateGroupJoinConditions(discoveredGroup)) {
            logger.warn(
              "Current user doesn't fullfil conditions for group " +
                discoveredGroup +
                ", perhaps a missing course?"
            );
          }

          String html = getHtmlBuilder().getSidePopJoinGroup(discoveredGroup);
          ILPViewRegistry
            .instance()
            .getViewMediator()
            .runInUIThread(
              new Runnable() {
                public void run() {
                  webView.setAndShowDetail(html);
                }
              }
            );
        }
      }
    })
      .start();
  }

  private boolean validateGroupJoinConditions(ILPGroup discoveredGroup) {
    // Returns false when at least one granted course has no topics loaded, after queuing a warning
    // that lists those courses; a group without granted courses returns true with no message.
    List<ILPCourseDef> missingCourses = new ArrayList<>();

    for (ILPCourseDef courseDef : discoveredGroup.getGrantedCourses()) {
      if (!ILPBookHelper.hasCourseTopicsLoaded(courseDef)) {
        missingCourses.add(courseDef);
      }
    }

    if (missingCourses.size() > 0) {
      String title =
        LocalizedString.getInstance().lookup("sharing.text.messageBox.group.join.missing.courses.title");
      String message =
        LocalizedString.getInstance().lookup("sharing.text.messageBox.group.join.missing.courses.message");

      // Course titles go into the HTML list as they are. Example: missing courses titled A and B
      // give the looked-up text followed by "<ul><li>A</li><li>B</li></ul>".
      StringBuffer messageBuf = new StringBuffer();
      messageBuf.append(message);

      messageBuf.append("<ul>");

      for (ILPCourseDef missing : missingCourses) {
        messageBuf.append(String.format("<li>%s</li>", missing.getTitle()));
      }

      messageBuf.append("</ul>");

      ILPWebV2BoxMessage msg = new ILPWebV2BoxMessage(
        title,
        messageBuf.toString(),
        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
        ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
        true
      );
      addPreparedBoxMessage(msg);

      return false;
    }

    return true;
  }

  @Override
  public boolean webView_shouldStartLoadWithRequest_navigationType(
    UIWebView webView,
    NSURLRequest request,
    UIWebViewNavigationType navigationType
  ) {
    // modifiedURL keeps the full request string, which handleJSLogger receives; every routing
    // check uses the pruned form.
    String modifiedURL = request.getUrl().toExternalForm();
    String unmodifiedURL = pruneURLString(modifiedURL);

    if (
      !(
        unmodifiedURL.startsWith("http://#") ||
          unmodifiedURL.startsWith("http://bundle/webResources/#") ||
          unmodifiedURL.startsWith("http://bundle/#")
      )
    ) {
      if (unmodifiedURL.startsWith("http://logger")) {
        handleJSLogger(modifiedURL);
        return false;
      }

      if (unmodifiedURL.startsWith("http://sharing/")) {
        String request_relative = unmodifiedURL.replace("http://sharing/", "");

        try {
          if (request_relative.startsWith("loaded")) {
            pageLoaded = true;
            return false;
          }

          // A cloud command other than "synchronize" keeps its stripped value, so the later prefix
          // checks compare against the text after "cloud/".
          if (request_relative.startsWith("cloud")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "cloud/");

            if (request_relative.equals("synchronize")) {
              // Synchronization runs on its own thread so the request returns at once; syncAll
              // shows and hides its own overlay.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  syncAll();
                }
              })
                .start();
              return false;
            }
          }

          if (request_relative.startsWith("activateCloud")) {
            final String finalRequestRelative = request_relative;
            new Thread(new Runnable() {
              @Override
              public void run() {
                handleRequestActivateCloud(finalRequestRelative);
              }
            })
              .start();
            return false;
          }

          // Handled synchronously: it only writes and persists the profile flag and does not
          // reload the page.
          if (request_relative.startsWith("permDismissMigrationInfo")) {
            handleRequestDismissMigrationInfoPermanently(request_relative);
            return false;
          }

          if (request_relative.startsWith("recoveryManager")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "recoveryManager/");

            if (request_relative.startsWith("createFullBackup")) {
              new Thread(new Runnable() {
                @Override
                public void run() {
                  handleRequestCreateFullBackup();
                }
              })
                .start();
              return false;
            }
            if (request_relative.startsWith("restoreBackups")) {
              final String finalRequestRelative = request_relative;

              new Thread(new Runnable() {
                @Override
                public void run() {
                  handleRequestRestoreBackups(finalRequestRelative);
                }
              })
                .start();
              return false;
            }
            if (request_relative.startsWith("deleteBackups")) {
              // Deletion runs only after the user answers yes; no and cancel do nothing. The
              // callback receives the stripped "deleteBackups..." text so its "backups" parameter
              // can be read.
              final String finalRequestRelative = request_relative;

              ILPBaseRegistry
                .instance()
                .getViewHelper()
                .askCodeWithResultCallback(
                  "sharing.message.confirm.deleteSelectedBackups",
                  new OnResultCallback() {
                    @Override
                    public void onYes() {
                      handleRequestDeleteBackups(finalRequestRelative);
                    }

                    @Override
                    public void onNo() {}

                    @Override
                    public void onCancel() {}
                  }
                );
              return false;
            }
          }

          if (request_relative.startsWith("navigation")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "navigation/");

            if (request_relative.startsWith("transactions")) {
              // Obtain url parameter(s)
              ExtendedHashMap<String, String> urlParameters =
                StringHelper.extractURLParametersFromURL(request_relative);
              Long limit =
                Long.valueOf(
                  urlParameters.get("limit", DEFAULT_TRANSACTION_DISPLAY_NUMBER.toString())
                );
              // NOTE: 0 indicates that we want to display all transaction entries
              this.transactionLimit = (limit.longValue() == 0) ? limit : DEFAULT_TRANSACTION_DISPLAY_NUMBER;

              navigateToTransactionOverview();
              return false;
            }
            if (request_relative.startsWith("overviewTransactions")) {
              navigateToTransactionOverview();
              return false;
            }
            if (request_relative.startsWith("preparedTransactions")) {
              navigateToPreparedTransactions();
              return false;
            }
            if (request_relative.startsWith("groupAdmin")) {
              navigateToOwnedGroupsView();
              return false;
            }
            if (request_relative.startsWith("groupMember")) {
              navigateToJoinedGroupsView();
              return false;
            }
            if (request_relative.startsWith("cloud")) {
              navigateToCloudView();
              return false;
            }
            if (request_relative.startsWith("recoveryManager")) {
              navigateToRecoveryManagerView();
              return false;
            }
          }

          // createGroupView and groupView are handled on the request thread (a joined group's
          // panel then starts its own thread), while transactionView hands off to a worker thread.
          if (request_relative.startsWith("detail")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "detail/");

            if (request_relative.startsWith("createGroupView")) {
              showCreateGroupView();
              return false;
            }
            if (request_relative.startsWith("groupView")) {
              handleRequestShowDetailsOfGroup(request_relative);
              return false;
            }
            if (request_relative.startsWith("joinGroupView")) {
              showRequestJoinGroupDetail();
              return false;
            }
            if (request_relative.startsWith("transactionView")) {
              final String finalRequestRelative = request_relative;
              new Thread(new Runnable() {
                @Override
                public void run() {
                  handleRequestShowTransactionDetail(finalRequestRelative);
                }
              })
                .start();
              return false;
            }
          }

          // Refresh variants reuse the navigate methods; only "transactionOverview" passes true to
          // force a refreshed import.
          if (request_relative.startsWith("refresh")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "refresh/");

            if (request_relative.startsWith("transactionOverview")) {
              navigateToTransactionOverview(true);
              return false;
            }
            if (request_relative.startsWith("preparedTransactions")) {
              navigateToPreparedTransactions();
              return false;
            }
            if (request_relative.startsWith("groupAdminView")) {
              navigateToOwnedGroupsView();
              return false;
            }
            if (request_relative.startsWith("groupMemberView")) {
              navigateToJoinedGroupsView();
              return false;
            }
            if (request_relative.startsWith("transactionInDetail")) {
              final String finalRequestRelative = request_relative;

              new Thread(new Runnable() {
                @Override
                public void run() {
                  handleRequestRefreshTransactionDetail(finalRequestRelative);
                }
              })
                .start();
              return false;
            }
          }

          if (request_relative.startsWith("member")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "member/");

            // "requestJoinGroup" and "joinGroup" both reach handleRequestRequestJoinGroup. The two
            // re-import commands run on worker threads, while discovery, join and leave run on the
            // request thread.
            if (request_relative.startsWith("discoverGroup")) {
              handleRequestDiscoverGroup(request_relative);
              return false;
            }
            if (request_relative.startsWith("requestJoinGroup")) {
              handleRequestRequestJoinGroup(request_relative);
              return false;
            }
            if (request_relative.startsWith("joinGroup")) {
              handleRequestRequestJoinGroup(request_relative);
              return false;
            }
            if (request_relative.startsWith("acceptTransaction")) {
              final String finalRequestRelative = request_relative;
              new Thread(new Runnable() {
                @Override
                public void run() {
                  handleRequestAcceptTransaction(finalRequestRelative);
                }
              })
                .start();
              return false;
            }
            if (request_relative.startsWith("addMissingGrantedCourse")) {
              final String finalRequestRelative = request_relative;
              new Thread(new Runnable() {
                @Override
                public void run() {
                  handleRequestMissingGrantedCourse(finalRequestRelative);
                }
              })
                .start();
              return false;
            }
            if (request_relative.startsWith("leaveGroup")) {
              handleRequestLeaveGroups(request_relative);
              return false;
            }
            request_relative.startsWith("deleteAutoAcceptSharing");
            // An unmatched member command is logged and, with no return, still falls through to
            // the admin and navigate checks using its stripped text.
            logger.warn(String.format(Locale.ENGLISH,
              "Unable to handle %s",
              request_relative
            ));
          }

          // Admin commands run synchronously on the request thread; each handler reports through
          // message boxes or by opening a view.
          if (request_relative.startsWith("admin")) {
            request_relative = StringHelper.extractStringFrom_after(request_relative, "admin/");

            if (request_relative.startsWith("createGroup")) {
              handleRequestCreateGroup(request_relative);
              return false;
            }
            if (request_relative.startsWith("leaveGroup")) {
              handleRequestLeaveGroups(request_relative);
              return false;
            }
            if (request_relative.startsWith("acceptInvitees")) {
              handleRequestAcceptInvitees(request_relative);
              return false;
            }
            if (request_relative.startsWith("rejectInvitees")) {
              handleRequestRejectUsers(request_relative);
              return false;
            }
            if (request_relative.startsWith("denyInvitees")) {
              handleRequestDenyInvitees(request_relative);
              return false;
            }
            if (request_relative.startsWith("sendTransaction")) {
              handleRequestSendTransaction(request_relative);
              return false;
            }
            if (request_relative.startsWith("updateTransaction")) {
              handleRequestUpdateTransaction(request_relative);
              return false;
            }
            if (request_relative.startsWith("deleteItemFromTransaction")) {
              handleRequestDeleteItemFromTransaction(request_relative);
              return false;
            }
            if (request_relative.startsWith("deleteGroup")) {
              handleRequestDeleteGroup(request_relative);
              return false;
            }
            if (request_relative.startsWith("migrateGroups")) {
              handleRequestMigrateGroups(request_relative);
              return false;
            }
            if (request_relative.startsWith("resetTransaction")) {
              handleResetCurrentTransaction(request_relative);
              return false;
            }
            if (request_relative.startsWith("copyTransaction")) {
              handleCopyTransaction(request_relative);
              return false;
            }
            logger.warn(String.format(Locale.ENGLISH,
              "Unable to handle %s",
              request_relative
            ));
          }

          // This check must stay before the "navigate" one because "navigateToPortal" also starts
          // with "navigate". Its parameters go to handleRequestNavigateToCourse.
          if (request_relative.startsWith("navigateToPortal")) {
            ExtendedHashMap<String, String> map =
              StringHelper.extractURLParametersFromURL(request_relative);
            handleRequestNavigateToCourse(map);
            return false;
          }

          if (request_relative.startsWith("navigate")) {
            // Other navigate commands reach handleNavigateToSharing on the UI thread after a delay
            // of 200, in the unit runInUIThread_afterDelay uses.
            final String finalRequestRelative = request_relative;
            // Navigate after a short delay
            ILPViewRegistry
              .instance()
              .getViewMediator()
              .runInUIThread_afterDelay(new Runnable() {
                @Override
                public void run() {
                  handleNavigateToSharing(finalRequestRelative);
                }
              }, 200);
            return false;
          }
        } catch (Exception e) {
          // Any exception from the handlers above is logged with the URL parameters stripped and
          // the request reported handled, so a failing command never reaches the generic checks
          // below.
          Helper.logActionText_withException(
            String.format(Locale.ENGLISH,
              "Could not handle or failed while handling url: %s",
              StringHelper.removeURLParams(request_relative)
            ),
            e
          );
          return false;
        }

        // Unhandled sharing requests are checked further with their relative path
        unmodifiedURL = request_relative;
      }

      // Everything after "externalUrl/" is opened through the resource helper. A malformed URI is
      // logged and the request continues to the remaining checks, ending in the unhandled return
      // true.
      if (unmodifiedURL.startsWith("http://externalUrl")) {
        String extractedUrl = StringHelper.extractString_after(unmodifiedURL, "externalUrl/");

        try {
          ILPBaseRegistry
            .instance()
            .getResourceHelper()
            .openURIExternally(new URI(extractedUrl));
          return false;
        } catch (URISyntaxException e) {
          logger.error("External url: " + extractedUrl + " could not be handled correctly", e);
        }
      }

      if (unmodifiedURL.startsWith("mailto:")) {
        // The part after "mailto:" goes to sendByMail unchanged; a send failure is logged and the
        // request still counts as handled.
        String email = unmodifiedURL.replace("mailto:", "");
        try {
          ILPViewRegistry.instance().getViewMediator().sendByMail(email);
        } catch (SendMailException sme) {
          logger.error("Could not send email to " + email, sme);
        }
        return false;
      }

      if (unmodifiedURL.startsWith("http://course/")) {
        handleRequestNavigateToItem(unmodifiedURL);
        return false;
      }

      // Only requests no check matched get here; returning true lets the web view load them
      // itself.
      logger.debug("Completely unhandled request " + unmodifiedURL);
      return true;
    }

    return false;
  }

  private void handleNavigateToSharing(String navigateCmd) {
    // Parameters are checked in a fixed order and only the first present one is used: topicPk,
    // notePk, exercisePk, scenarioSpecificationPk, coursePk, issuePk. Example:
    // "topicPk=7&notePk=3" opens topic 7. The transaction looked up from "transactionPk" is passed
    // on only for exercises.
    try {
      ExtendedHashMap<String, String> params =
        StringHelper.extractURLParametersFromURL(navigateCmd);

      String sharingTransactionPk = params.get("transactionPk");
      ILPSharingTransaction transaction =
        ILPCourseManager.instance().fetchTransactionWithPk(sharingTransactionPk);

      String topicPk = params.get("topicPk", null);
      String notePk = params.get("notePk", null);
      String exercisePk = params.get("exercisePk", null);
      String scenarioSpecificationPk =
        params.get("scenarioSpecificationPk", null);
      String coursePk = params.get("coursePk", null);
      String issuePk = params.get("issuePk", null);

      // A pk that is not a number makes the parse throw; the catch below logs it and nothing
      // opens.
      if (topicPk != null) {
        ILPTopic topic =
          ILPCourseManager.instance().fetchTopicWithPk(Integer.parseInt(topicPk));
        ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null);
      } else if (notePk != null) {
        ILPNote note = ILPCourseManager.instance().fetchNoteWithPk(Integer.parseInt(notePk));
        ILPViewRegistry.instance().getViewMediator().navigateToNote(note, true);
      } else if (exercisePk != null) {
        ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithPk(Integer.parseInt(exercisePk));
        ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(exercise, transaction);
      } else if (scenarioSpecificationPk != null) {
        ILPViewRegistry.instance().getViewMediator().navigateToScenarios();
      } else if (coursePk != null) {
        ILPCourseDef course = ILPCourseManager.instance().fetchCourseWithPk(Integer.valueOf(coursePk));
        ILPViewRegistry.instance().getViewMediator().navigateFromPortalToCourse(course, true);
      } else if (issuePk != null) {
        ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithPk(Integer.valueOf(issuePk));
        ILPViewRegistry.instance().getViewMediator().navigateFromPortalToIssue(issue, true);
      }
    } catch (Exception e) {
      logger.error("Could not handle navigate to sharing, reason: " + e);
    }
  }

  private void handleRequestShowTransactionDetail(final String request_relative) {
    ExtendedHashMap<String, String> map =
      StringHelper.extractURLParametersFromURL(request_relative);
    // showTransactionDetail starts its own thread, so this method returns right after looking the
    // transaction up and starting it.
    String sharingTransactionPk = map.get("transaction");

    ILPSharingTransaction selectedTransaction =
      ILPCourseManager.instance().fetchTransactionWithPk(sharingTransactionPk);
    showTransactionDetail(selectedTransaction);
  }

  /**
   * Returns at once when checkForAlreadyRunning reports true. Once started, finishRunning runs in
   * the finally on every path.
   */
  private void handleRequestDiscoverGroup(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String discoverCode = map.get("inviteCode");

        // showDiscoveredGroupWithCode starts its own thread, so finishRunning in the finally runs
        // as soon as that thread is started, not when discovery ends.
        showDiscoveredGroupWithCode(discoverCode);
      } else {
        logger.warn("Could not handle request discover group.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestDiscoverGroup", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleRequestRequestJoinGroup(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String discoveredGroupPk = map.get("group");
        ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(discoveredGroupPk);

        // On success the joined groups view is reloaded; on failure an error box with a title and
        // empty text is injected into the current page.
        if (ILPSharingManagerV2.instance().requestToJoinGroup(group)) {
          navigateToJoinedGroupsView();
        } else {
          String title = LocalizedString.getInstance().lookup("sharing.text.messageBox.group.join.failed");
          String text = "";

          ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
            title,
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
            WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            true
          );
          injectMessageBox(message);
        }
      } else {
        logger.warn("Could not handle request join group.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestRequestJoinGroup", e);
    } finally {
      this.finishRunning();
    }
  }

  /**
   * Each group is marked left and saved (an SQL failure on one group is logged and the loop goes
   * on), then left through GReS (deleteGroups), whose answer stores the user's membership as left.
   * The view is not refreshed here.
   */
  private void handleRequestLeaveGroups(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();
      if (checkForSharing()) {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        // "groups" is a comma-separated pk list; without it split throws and the outer catch logs
        // the failure. Every pk must resolve to a group, since the fetched group is used without a
        // null check.
        List<String> selectedGroupPks =
          Arrays.asList(map.get("groups").split(","));
        if (selectedGroupPks == null || selectedGroupPks.isEmpty()) {
          return;
        }

        List<ILPGroup> groups = new ArrayList<>();
        for (String groupPk : selectedGroupPks) {
          ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(groupPk);
          group.setGroupMemberState(GroupMemberState.GROUP_MEMBER_STATE_LEFT);

          try {
            ILPPersistenceManager.instance().getGroupDao().update(group);
          } catch (SQLException sqle) {
            logger.error("Could not set group " + group + " inactive, reason: " + sqle);
          }
          groups.add(group);
        }
        ILPSharingManagerV2.instance().deleteGroups(groups);
      } else {
        logger.warn("Could not handle request leave group.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestLeaveGroups", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleRequestDeleteGroup(String request_relative) {
    // This handler has no already-running guard and runs synchronously, including the askCode
    // confirmation whose answer it waits for.
    if (checkForSharing()) {
      ExtendedHashMap<String, String> map =
        StringHelper.extractURLParametersFromURL(request_relative);
      List<String> selectedGroupPks =
        Arrays.asList(map.get("groups").split(","));
      // An empty "groups" value splits into one empty string, so [""] counts as no selection and
      // returns without asking.
      if (
        selectedGroupPks.isEmpty() ||
          (selectedGroupPks.get(0).equals("") && selectedGroupPks.size() == 1)
      ) {
        return;
      }

      boolean confirm =
        ILPBaseRegistry
          .instance()
          .getViewHelper()
          .askCode("sharing.question.group.delete", "label.yes", "label.no");
      if (!confirm) {
        return;
      }

      List<ILPGroup> selectedGroups = new ArrayList<>(selectedGroupPks.size());
      for (String groupPk : selectedGroupPks) {
        ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(groupPk);
        if (group != null) {
          selectedGroups.add(group);
        }
      }

      // deleteGroups returns the groups it actually deleted, and the selection is split into
      // succeeded and failed names. Example: selecting A and B where only A is returned gives a
      // success box "…<br>A" and an error box "…<br>B".
      List<ILPGroup> deletedGroups =
        ILPSharingManagerV2.instance().deleteGroups(selectedGroups);

      List<String> deletedSuccessGroupsNames = new ArrayList<String>();
      List<String> deletedFailedGroupsNames = new ArrayList<String>();
      for (ILPGroup group : selectedGroups) {
        if (deletedGroups.contains(group)) {
          deletedSuccessGroupsNames.add(group.getName());
        } else {
          deletedFailedGroupsNames.add(group.getName());
        }
      }

      // Build result message
      if (!deletedSuccessGroupsNames.isEmpty()) {
        StringBuilder messageBuf = new StringBuilder();
        messageBuf.append(
          LocalizedString.getInstance().lookup("sharing.text.messageBox.group.delete.success.message")
        );
        for (String name : deletedSuccessGroupsNames) {
          messageBuf.append("<br>");
          messageBuf.append(name);
        }
        String message = messageBuf.toString();
        ILPWebV2BoxMessage msg = new ILPWebV2BoxMessage(
          "",
          message,
          WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS,
          WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
          true
        );
        injectMessageBox(msg);
      }

      if (!deletedFailedGroupsNames.isEmpty()) {
        StringBuilder messageBuf = new StringBuilder();
        messageBuf.append(
          LocalizedString.getInstance().lookup("sharing.text.messageBox.group.delete.fail.message")
        );
        for (String name : deletedFailedGroupsNames) {
          messageBuf.append("<br>");
          messageBuf.append(name);
        }
        String message = messageBuf.toString();
        ILPWebV2BoxMessage msg = new ILPWebV2BoxMessage(
          "",
          message,
          WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
          WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
          true
        );
        injectMessageBox(msg);
      }

      // The owned groups view is reloaded after both boxes, whatever the outcome.
      navigateToOwnedGroupsView();
    } else {
      logger.warn("Could not handle request delete group.");
    }
  }

  private void handleRequestMigrateGroups(String request_relative) {
    if (checkForSharing()) {
      ExtendedHashMap<String, String> map =
        StringHelper.extractURLParametersFromURL(request_relative);
      // "location" must be present: a missing value makes location.equals throw after the
      // migration has already run, and the router's catch logs it.
      String location = map.get("location");

      ILPUser user = ILPBookRegistry.instance().getCurrentUser();
      // Only owned groups still in GROUP_ADMIN_STATE_TRANSITION are migrated; the command's
      // "groups" parameter is not read.
      List<ILPGroup> groups =
        courseManager
          .fetchOwnedGroups(user)
          .stream()
          .filter(
            g -> g.getGroupAdminState() == GroupAdminState.GROUP_ADMIN_STATE_TRANSITION
          )
          .collect(Collectors.toList());
      if (groups.size() == 0) {
        // No groups to migrate
      } else {
        // Result boxes are queued with addPreparedBoxMessage rather than injected. Any non-empty
        // result counts as success, even when fewer groups came back than were sent.
        List<ILPGroup> migratedGroups = ILPSharingManagerV2.instance().migrateGroups(groups);

        if (migratedGroups.size() > 0) {
          String title =
            LocalizedString.getInstance().lookup("sharing.text.messageBox.group.migration.success");
          String text = "";
          ILPWebV2BoxMessage messageBox = new ILPWebV2BoxMessage(
            title,
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS,
            WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            true
          );
          addPreparedBoxMessage(messageBox);
        } else {
          String title =
            LocalizedString.getInstance().lookup("sharing.text.messageBox.group.migration.aborted");
          String text = "";
          ILPWebV2BoxMessage messageBox = new ILPWebV2BoxMessage(
            title,
            text,
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
            WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            true
          );
          addPreparedBoxMessage(messageBox);
        }
      }

      // An unknown location falls back to the owned groups view after a warning.
      if (location.equals("transactions")) {
        navigateToTransactionOverview();
      } else if (location.equals("ownedGroups")) {
        navigateToOwnedGroupsView();
      } else {
        logger.warn("Unknown location to navigate to after group migration");
        navigateToOwnedGroupsView();
      }
    } else {
      logger.warn("Could not handle request migrate group.");
    }
  }

  private void handleRequestRejectUsers(String request_relative) {
    ExtendedHashMap<String, String> map =
      StringHelper.extractURLParametersFromURL(request_relative);
    // "users" is a comma-separated list of user pks; empty entries and pks without a user are
    // skipped, and if none remain the method returns without rejecting or refreshing.
    List<String> selectedUsers =
      Arrays.asList(map.get("users").split(","));

    if (selectedUsers.size() < 1) {
      return;
    }

    if (checkForSharing()) {
      String groupPk = map.get("group");
      ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(groupPk);

      List<ILPUser> usersToDeny = new ArrayList<>();
      for (String userPk : selectedUsers) {
        if (StringUtils.isEmpty(userPk)) {
          continue;
        }
        ILPUser user = courseManager.fetchUserByPk(userPk);
        if (user != null) {
          usersToDeny.add(user);
        }
      }

      if (usersToDeny.size() == 0) {
        return;
      }

      ILPSharingManagerV2.instance().rejectUsers_inGroup(usersToDeny, group);

      // After rejecting, the owned group panel is rebuilt on this thread so its lists are read
      // again.
      showOwnedGroupDetail(group);
    } else {
      logger.warn("Could not handle request delete group.");
    }
  }

  private void handleRequestAcceptInvitees(String request_relative) {
    // Guarded against overlapping runs; unlike the reject handler, no checkForSharing test
    // precedes the accept call.
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();
      removeAllMessageBoxes();

      ExtendedHashMap<String, String> map =
        StringHelper.extractURLParametersFromURL(request_relative);
      List<String> selectedUsers =
        Arrays.asList(map.get("users").split(","));

      String groupPk = map.get("group");
      ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(groupPk);

      List<ILPUser> usersToAccept = new ArrayList<>();
      for (String userPk : selectedUsers) {
        if (StringUtils.isEmpty(userPk)) {
          continue;
        }
        ILPUser user = courseManager.fetchUserByPk(userPk);
        if (user != null) {
          usersToAccept.add(user);
        }
      }

      // Accept the join requests of the selected users
      if (ILPSharingManagerV2.instance().acceptJoinRequests_toGroup(usersToAccept, group)) {
        String msg_title =
          LocalizedString
            .getInstance()
            .lookup("sharing.text.messageBox.group.member.accept.success");
        ILPWebV2BoxMessage msg = new ILPWebV2BoxMessage(
          msg_title,
          "",
          WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS,
          WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
          true
        );
        addPreparedBoxMessage(msg);

        // Return to group view
        showOwnedGroupDetail(group);
      } else {
        // Notify about the error
        String msg_title =
          LocalizedString
            .getInstance()
            .lookup("sharing.text.messageBox.group.member.accept.failed");
        ILPWebV2BoxMessage msg = new ILPWebV2BoxMessage(
          msg_title,
          "",
          WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
          WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
          true
        );
        injectMessageBox(msg);
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestAcceptInvitees", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleRequestUpdateTransaction(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();
      // The body lives in doHandleRequestUpdateTransaction so handleRequestSendTransaction can
      // save the form through it while already holding the running guard.
      doHandleRequestUpdateTransaction(request_relative);
    } catch (Exception e) {
      logger.error("Could not handleRequestUpdateTransaction", e);
    } finally {
      this.finishRunning();
    }
  }

  private void doHandleRequestUpdateTransaction(String request_relative) {
    // Copies the form fields "title", "message" and "groups" into the current open transaction and
    // saves it. Unknown group pks are dropped; a failure to set groups is logged and title and
    // text are still saved. A missing "groups" parameter throws to the caller.
    ExtendedHashMap<String, String> map =
      StringHelper.extractURLParametersFromURL(request_relative);
    String title = map.get("title");
    String message = map.get("message");
    String groupPks[] = map.get("groups").split(",");

    ILPSharingTransaction currentTransaction =
      ILPSharingManagerV2.instance().getCurrentOpenTransaction();

    List<ILPGroup> selectedGroups = new ArrayList<>();
    for (String groupPk : groupPks) {
      ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(groupPk);
      if (group != null) {
        selectedGroups.add(group);
      }
    }

    try {
      currentTransaction.setGroupObjects(selectedGroups);
    } catch (SQLException sqle) {
      logger.error("Could not set groups to transaction", sqle);
    }
    currentTransaction.setTitle(title);
    currentTransaction.setText(message);

    try {
      ILPPersistenceManager
        .instance()
        .getSharingTransactionDao()
        .update(currentTransaction);
    } catch (SQLException e) {
      logger.error("Could not update sharing transaction, reason: " + e);
    }
  }

  private void handleRequestSendTransaction(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        // The form is saved before validation, so title, message and groups persist even when
        // sending is refused below.
        doHandleRequestUpdateTransaction(request_relative);
        if (
          !ILPCourseManager
            .instance()
            .fetchOwnedGroups(ILPBookRegistry.instance().getCurrentUser())
            .isEmpty()
        ) {
          // The checks run in sequence and each failing one overwrites option, so the last failing
          // check picks the message. Example: no sharings, blank title and no groups gives
          // "group", and the looked-up key ends in "missing.group".
          String option = null;
          if (
            ILPSharingManagerV2.instance().getCurrentOpenTransaction().getSharings().isEmpty()
          ) {
            option = "sharing";
          }
          if (StringUtils.isBlank(ILPSharingManagerV2.instance().getCurrentOpenTransaction().getTitle())) {
            option = "title";
          }
          List<ILPGroup> allGroups = ILPSharingManagerV2.instance().getCurrentOpenTransaction().getGroups();
          boolean allGroupsReady = allGroups
            .stream()
            .allMatch(
              g -> g.getGroupAdminState() != GroupAdminState.GROUP_ADMIN_STATE_TRANSITION
            );
          // The size test comes first because allMatch returns true for an empty list.
          if (allGroups.size() <= 0) {
            option = "group";
          } else if (!allGroupsReady) {
            option = "groupsInTransition";
          }

          if (option == null) {
            try {
              boolean didSend = ILPSharingManagerV2.instance().sendOpenTransaction();

              // A successful send opens the transaction overview; a false result or a
              // ConnectException injects an error box and leaves the prepared view as it is.
              if (didSend) {
                navigateToTransactionOverview();
              } else {
                String text =
                  LocalizedString.getInstance().lookup("sharing.text.messageBox.send.transaction.failed");
                injectMessageBox(
                  new ILPWebV2BoxMessage(
                    "",
                    text,
                    WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
                    WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                    true
                  )
                );
              }
            } catch (java.net.ConnectException ce) {
              String title =
                LocalizedString.getInstance().lookup("sharing.text.messageBox.send.transaction.failed");
              String text = LocalizedString.getInstance().lookup("message.network.notAvailable");
              injectMessageBox(
                new ILPWebV2BoxMessage(
                  title,
                  text,
                  WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
                  WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                  true
                )
              );
            }
          } else {
            logger.warn("Refusing to send transaction: no groups set.");
            String text =
              LocalizedString
                .getInstance()
                .lookup("sharing.text.messageBox.send.transaction.refused.missing." + option);
            injectMessageBox(
              new ILPWebV2BoxMessage(
                "",
                text,
                WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
                WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                true
              )
            );
          }
        } else {
          // Sending also needs the user to own at least one group, checked before any of the
          // transaction's own fields.
          logger.warn("Refusing to send transaction: no groups.");
          String text =
            LocalizedString
              .getInstance()
              .lookup("sharing.text.messageBox.send.transaction.refused.no.groups");
          injectMessageBox(
            new ILPWebV2BoxMessage(
              "",
              text,
              WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
              WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
              true
            )
          );
        }
      } else {
        logger.warn("Could not handle request send transaction.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestSendTransaction", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleRequestAcceptTransaction(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      removeAllMessageBoxes();

      ExtendedHashMap<String, String> map =
        StringHelper.extractURLParametersFromURL(request_relative);
      // A missing or unknown pk makes transaction.getTitle throw; the catch logs it and the
      // finally still releases the guard and hides the overlay.
      String transactionPk = map.get("transaction");

      ILPSharingTransaction transaction =
        ILPCourseManager.instance().fetchTransactionWithPk(transactionPk);
      showOverlayProcessing(
        LocalizedString.getInstance().lookup("sharing.label.transactions.importing") +
        " " +
        transaction.getTitle()
      );
      logger.info("Accept transaction " + transaction + " for missing courses");
      // This handler, handleRequestMissingGrantedCourse and handleRequestRefreshTransactionDetail
      // differ only in the two flags passed to reImportTransaction: true,false here, false,true
      // and false,false in the other two.
      ILPSharingManagerV2.instance().reImportTransaction(transaction, true, false);

      // The panel is rebuilt on its own thread from the transaction object used for the re-import.
      showTransactionDetail(transaction);
    } catch (Exception e) {
      logger.error("Could not handleRequestAcceptTransaction", e);
    } finally {
      this.finishRunning();
      hideOverlayProcessing();
    }
  }

  private void handleRequestDeleteItemFromTransaction(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String sharingPk = map.get("sharing");

        ILPSharing sharing = ILPCourseManager.instance().fetchSharingWithPk(sharingPk);
        if (sharing != null) {
          ILPSharingTransaction transaction = sharing.getSharingTransaction();
          try {
            // Sharings holding an answer are removed per exercise: every sharing of the same
            // transaction whose answer belongs to that exercise is deleted. Permission-definition
            // sharings delete their definition before the sharing itself; all other types delete
            // only the sharing. The view is not rebuilt here.
            if (sharing.getAnswer() != null) {
              // Delete all answers to given exercise
              ILPExercise exercise = sharing.getAnswer().getQuestion().getExercise();

              for (ILPSharing otherSharingEntry : transaction.getSharings()) {
                if (
                  otherSharingEntry.getAnswer() != null &&
                    otherSharingEntry
                      .getAnswer()
                      .getQuestion()
                      .getExercise()
                      .equals(exercise)
                ) {
                  ILPPersistenceManager
                    .instance()
                    .getSharingDao()
                    .delete(otherSharingEntry);
                }
              }
            } else if (
              sharing.getSharedModelType() ==
                SharedModelType.SHARED_MODEL_TYPE_PERMISSION_DEFINITION
            ) {
              ILPPermissionDefinition permDef = sharing.getPermissionDefinition();
              if (permDef != null) {
                ILPPersistenceManager
                  .instance()
                  .getPermissionDefinitionDao()
                  .delete(permDef);
              }
              ILPPersistenceManager.instance().getSharingDao().delete(sharing);
            } else {
              ILPPersistenceManager.instance().getSharingDao().delete(sharing);
            }

            logger.info(
              "Removed sharing: " +
                sharing.getTitle() +
                " from transaction: " +
                transaction.getTitle()
            );
          } catch (SQLException e) {
            logger.error(
              "Could not remove sharing: " +
                sharing.getTitle() +
                " from transaction: " +
                transaction.getTitle(),
              e
            );
          }
        }
      } else {
        logger.warn("Could not handle request delete item from transaction.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestDeleteItemFromTransaction", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleRequestMissingGrantedCourse(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        removeAllMessageBoxes();

        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String transactionPk = map.get("transaction");
        try {
          ILPSharingTransaction transaction =
            ILPCourseManager.instance().fetchTransactionWithPk(transactionPk);
          showOverlayProcessing(
            LocalizedString.getInstance().lookup("sharing.label.transactions.importing") +
            " " +
            transaction.getTitle()
          );
          // Same flow as the accept handler, but with the flags false,true; a failure here is
          // logged as a warning by the inner catch.
          ILPSharingManagerV2.instance().reImportTransaction(transaction, false, true);

          showTransactionDetail(transaction);
        } catch (Exception e) {
          logger.warn(
            "Could not reimport transaction with pk " + transactionPk + ", reason: " + e
          );
        }
      } else {
        logger.warn("Could not handle request missing granted course.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestMissingGrantedCourse", e);
    } finally {
      this.finishRunning();
      hideOverlayProcessing();
    }
  }

  private void handleRequestRefreshTransactionDetail(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String transactionPk = map.get("transaction");
        // The transaction is fetched again after the re-import so the panel shows the stored
        // record rather than the object read before.
        if (transactionPk != null) {
          ILPSharingTransaction transaction =
            ILPCourseManager.instance().fetchTransactionWithPk(transactionPk);
          showOverlayProcessing(
            LocalizedString.getInstance().lookup("sharing.label.transactions.importing") +
            " " +
            transaction.getTitle()
          );
          ILPSharingManagerV2.instance().reImportTransaction(transaction, false, false);
          showTransactionDetail(
            ILPCourseManager.instance().fetchTransactionWithPk(transactionPk)
          );
        } else {
          logger.warn("Could not reload transaction, pk is null");
        }
      } else {
        logger.warn("Could not handle request refresh transaction detail.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestRefreshTransactionDetail", e);
    } finally {
      this.finishRunning();
      hideOverlayProcessing();
    }
  }

  private void handleRequestActivateCloud(final String request_relative) {
    ExtendedHashMap<String, String> map =
      StringHelper.extractURLParametersFromURL(request_relative);
    // Only an "activate" value that converts to true activates the cloud; an absent value uses the
    // "false" default. The cloud view opens in either case.
    if (
      ConverterUtil.convertToBoolean_defaultValue(
        map.get("activate", "false"),
        false
      )
    ) {
      doActivateCloud();
    }
    navigateToCloudView();
  }

  private void handleRequestDismissMigrationInfoPermanently(String request) {
    // The request text is not read; the flag is written and the profile defaults synchronized at
    // once.
    UserDefaults
      .profileDefaults()
      .setBoolean(USER_PROFILE_DEFAULTS_DISMISS_MIGRATION_INFORMATION, true);
    UserDefaults.profileDefaults().synchronizeUserDefaults();
  }

  private void handleRequestNavigateToItem(String url) {
    ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(url, false);
  }

  private void handleRequestShowDetailsOfGroup(String request_relative) {
    ExtendedHashMap<String, String> map =
      StringHelper.extractURLParametersFromURL(request_relative);
    String groupPk = map.get("group");
    // Which panel opens depends on whether the current user is the group's admin; see
    // showGroupDetail.
    ILPGroup group = ILPCourseManager.instance().fetchGroupWithPk(groupPk);
    showGroupDetail(group);
  }

  private void handleRequestCreateGroup(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      if (checkForSharing()) {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String groupName = map.get("groupName");
        // A blank name or an empty course selection injects a warning and stops before any group
        // is created. "courses" is passed as it is to coursesFromPKList.
        if (StringUtils.isBlank(groupName)) {
          String text =
            LocalizedString
              .getInstance()
              .lookup("sharing.text.messageBox.create.group.failed.missingName");
          String title =
            LocalizedString.getInstance().lookup("sharing.text.messageBox.group.create.failed");
          injectMessageBox(
            new ILPWebV2BoxMessage(
              title,
              text,
              WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
              WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
              true
            )
          );
        } else {
          String groupCoursePks = map.get("courses");

          List<ILPCourseDef> selectedCourses =
            courseManager.coursesFromPKList(groupCoursePks);
          if (selectedCourses.isEmpty()) {
            String text =
              LocalizedString
                .getInstance()
                .lookup("sharing.text.messageBox.create.group.failed.missingCourse");
            String title =
              LocalizedString.getInstance().lookup("sharing.text.messageBox.group.create.failed");
            injectMessageBox(
              new ILPWebV2BoxMessage(
                title,
                text,
                WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                true
              )
            );
          } else {
            ILPGroup result = null;
            try {
              // createGroupNamed_withIntegratedCourses reports its own failures with message boxes
              // and returns null; only a non-null result opens the new group's panel.
              result = createGroupNamed_withIntegratedCourses(groupName, selectedCourses);
            } catch (Exception e) {
              logger.warn("Could not create group, reason: " + e);
            }
            if (result != null) {
              showOwnedGroupDetail(result);
            }
          }
        }
      } else {
        logger.warn("Could not connect to the cloud.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestCreateGroup", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleResetCurrentTransaction(String request_relative) {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();
      if (checkForSharing()) {
        // The open transaction is reset and the prepared view rebuilt, which then renders the
        // reset transaction.
        ILPSharingManagerV2.instance().resetCurrentOpenTransaction();
        navigateToPreparedTransactions();
      } else {
        logger.warn("Could not handle request reset current transaction.");
      }
    } catch (Exception e) {
      logger.error("Could not handleRequestCurrentTransaction", e);
    } finally {
      this.finishRunning();
    }
  }

  private void handleCopyTransaction(String request_relative) {
    if (checkForSharing()) {
      String message;
      WebV2BoxMessageState messageState;

      // With an open transaction nothing is copied and only a warning shows. A transaction in
      // TRANSACTION_STATE_MISSING_COURSE triggers an alert first but is still copied.
      if (ILPSharingManagerV2.instance().hasOpenTransaction()) {
        message = LocalizedString.getInstance().lookup("sharing.text.messageBox.open.transaction");
        messageState = WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN;
      } else {
        ExtendedHashMap<String, String> map =
          StringHelper.extractURLParametersFromURL(request_relative);
        String transactionPk = map.get("transaction");

        ILPSharingTransaction transaction =
          ILPCourseManager.instance().fetchTransactionWithPk(transactionPk);
        if (
          transaction != null &&
            transaction.getTransactionState() ==
              TransactionState.TRANSACTION_STATE_MISSING_COURSE
        ) {
          ILPBaseRegistry
            .instance()
            .getViewHelper()
            .alertWarning("sharing.text.copy.missing.courses");
        }

        boolean didCopy = ILPSharingManagerV2.instance().copyTransaction(transaction);
        if (didCopy) {
          message =
            LocalizedString
              .getInstance()
              .lookup("sharing.text.messageBox.copy.transaction.success");
          messageState = WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS;
        } else {
          message = LocalizedString.getInstance().lookup("sharing.text.messageBox.copy.transaction.fail");
          messageState = WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN;
        }
      }

      ILPWebV2BoxMessage msg = new ILPWebV2BoxMessage(
        "",
        message,
        messageState,
        WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
        true
      );

      // Old boxes are removed right before the result box is injected, so only this outcome is
      // visible.
      removeAllMessageBoxes();
      injectMessageBox(msg);
    } else {
      logger.warn("Could not connect to the cloud.");
      return;
    }
  }

  private void handleRequestCreateFullBackup() {
    if (this.checkForAlreadyRunning()) {
      return;
    }
    try {
      this.startRunning();

      // The overlay message is hidden on both the normal and the exception path; the recovery view
      // is rebuilt on the UI thread only after success.
      showOverlayProcessingMessage(
        LocalizedString.getInstance().lookup("backup.label.processing.createFullBackup")
      );
      doHandleRequestCreateFullBackup();
      hideOverlayProcessingMessage();

      ILPViewRegistry
        .instance()
        .getViewMediator()
        .runInUIThread(
          new Runnable() {
            public void run() {
              // Only returns a recovery manager view without a message
              navigateToRecoveryManagerView();
            }
          }
        );
    } catch (Exception e) {
      hideOverlayProcessingMessage();
      logger.error("Could not handleRequestCurrentTransaction", e);
    } finally {
      this.finishRunning();
    }
  }

  private void doHandleRequestCreateFullBackup() {
    // The date is taken before the work starts and passed to backupLocalSynchFolder. Running
    // models are saved and all courses exported first, so the folder is copied after both.
    Date backupDate = new Date();

    // save all running models
    ILPViewRegistry.instance().getViewMediator().saveCurrentModels(true);

    ILPSynchronizer.instance().exportAllForAllCourses();

    ILPCloudHelper.backupLocalSynchFolder(backupDate);
  }

  private void handleRequestRestoreBackups(String request) {
    try {
      // Each check returns false to stop; both run before any parameter parsing or overlay.
      if (!this.checkForRunningSynchronization()) {
        return;
      }

      if (!this.checkForRunningDBOperations()) {
        return;
      }

      ExtendedHashMap<String, String> parameters =
        StringHelper.extractURLParametersFromURL(request);

      List<String> selectedBackups;
      // An empty "backups" value counts as no selection and injects a warning before the overlay
      // is shown.
      if (StringHelper.isEmpty(parameters.get("backups"))) {
        selectedBackups = null;
      } else {
        selectedBackups =
          Arrays.asList(
            parameters.get("backups").split(",")
          );
      }

      List<ILPSynchBackup> backupsToRestore = new ArrayList<>();

      if (selectedBackups == null) {
        this.injectMessageBox(
            "sharing.title.restoreBackups.noSelection",
            "sharing.text.restoreBackups.noSelection",
            WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
            WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            true,
            true,
            null
          );
        return;
      }

      showOverlayProcessingMessage(
        LocalizedString.getInstance().lookup("backup.label.processing.restoreBackups")
      );

      // Each selected value is read as a millisecond timestamp and wrapped in an ILPSynchBackup by
      // date; values that fail to parse become -1 and are skipped along with any negative value.
      // Example: "12345,abc,-7" keeps only 12345.
      for (String singleSelectedBackupPk : selectedBackups) {
        long parsedPk;

        try {
          parsedPk = Long.parseLong(singleSelectedBackupPk);
        } catch (Exception e) {
          logger.warn("Could not parse backupPk to long: " + singleSelectedBackupPk);
          parsedPk = -1;
        }
        if (parsedPk < 0) {
          continue;
        }
        backupsToRestore.add(new ILPSynchBackup(new java.util.Date(parsedPk)));
      }

      // If nothing valid remains, the failure box is posted to the UI thread, the overlay hidden
      // and nothing restored.
      if (backupsToRestore.size() < 1) {
        logger.warn("No valid synch backup selected.");

        ILPViewRegistry
          .instance()
          .getViewMediator()
          .runInUIThread(
            new Runnable() {
              public void run() {
                ILPSharingViewController.this.injectMessageBox(
                    "backup.title.restoreBackups.failed",
                    "backup.text.restoreBackups.failed",
                    WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                    true,
                    true,
                    null
                  );
              }
            }
          );

        hideOverlayProcessingMessage();
        return;
      }

      // if we found backups to restore then first create a backup of the current state
      this.doHandleRequestCreateFullBackup();

      // The selection is put in ILPSynchBackup's natural order before restoring; after the restore
      // all courses are exported and then synchronized with both flags true.
      Collections.sort(backupsToRestore);

      final boolean success = ILPSynchronizer.instance().restoreSynchBackups(backupsToRestore);

      // export the restored state before synchronizing it with the cloud
      ILPSynchronizer.instance().exportAllForAllCourses();
      ILPSynchronizer.instance().synchronizeAllCourses(true, true);

      hideOverlayProcessingMessage();

      // The result box and resetItemSelection are posted to the UI thread; success only chooses
      // between the success and failure texts, since export and synchronization run either way.
      ILPViewRegistry
        .instance()
        .getViewMediator()
        .runInUIThread(
          new Runnable() {
            public void run() {
              if (success) {
                ILPSharingViewController.this.injectMessageBoxTitleCode_textCode_state_target(
                    "backup.title.restoreBackups.success",
                    "backup.text.restoreBackups.success",
                    WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS,
                    WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
                  );
              } else {
                ILPSharingViewController.this.injectMessageBoxTitleCode_textCode_state_target(
                    "backup.title.restoreBackups.failed",
                    "backup.text.restoreBackups.failed",
                    WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
                  );
              }
              ILPSharingViewController.this.getWebView().resetItemSelection();
            }
          }
        );
    } catch (Exception ex) {
      // On an exception the failure box is injected straight from this worker thread and the
      // overlay hidden.
      ILPSharingViewController.this.injectMessageBoxTitleCode_textCode_state_target(
          "backup.title.restoreBackups.failed",
          "backup.text.restoreBackups.failed",
          WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
          WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
        );
      hideOverlayProcessingMessage();
      logger.error("Could not restore backups.", ex);
    }
  }

  private void handleRequestDeleteBackups(String request) {
    ExtendedHashMap<String, String> parameters =
      StringHelper.extractURLParametersFromURL(request);

    // Each selected value is turned into a folder name; values for which
    // formatSynchBackupFolderName returns an empty name are skipped. The recovery view is rebuilt
    // afterwards.
    List<String> selectedBackups =
      Arrays.asList(
        parameters.get("backups").split(",")
      );

    for (String selectedBackup : selectedBackups) {
      String backupFolderName = ILPSynchBackup.formatSynchBackupFolderName(selectedBackup);
      if (StringHelper.isEmpty(backupFolderName)) {
        continue;
      }

      ILPSynchronizer.instance().deleteSynchBackup(backupFolderName);
    }

    navigateToRecoveryManagerView();
  }

  private ILPGroup createGroupNamed_withIntegratedCourses(
    String groupName,
    List<ILPCourseDef> selectedCourses
  ) {
    // Every failure becomes a message box and a null result: ConnectException shows the network
    // text, IllegalArgumentException the "exists" text, anything else the internal error text.
    // Each case clears old boxes first.
    try {
      ILPGroup createdGroup =
        ILPSharingManagerV2
          .instance()
          .createGroupWithName_andIntegratedCourses(groupName, selectedCourses);

      return createdGroup;
    } catch (java.net.ConnectException ce) {
      removeAllMessageBoxes();
      injectMessageBoxTitleCode_textCode_state_target(
        "sharing.text.messageBox.group.create.failed",
        "message.network.notAvailable",
        WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
        WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
      );
      logger.warn("Could not create group, reason: ", ce);
    } catch (IllegalArgumentException iae) {
      removeAllMessageBoxes();
      injectMessageBoxTitleCode_textCode_state_target(
        "sharing.text.messageBox.group.create.failed",
        "sharing.text.messageBox.create.group.failed.exists",
        WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
        WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
      );
      logger.warn("Could not create group, reason: ", iae);
    } catch (Exception e) {
      removeAllMessageBoxes();
      injectMessageBoxTitleCode_textCode_state_target(
        "sharing.text.messageBox.group.create.failed",
        "message.internalError",
        WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
        WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
      );
      logger.warn("Could not create group, reason: ", e);
    }
    return null;
  }

  public ILPGroup groupFromPk(String groupPk) {
    return courseManager.fetchGroupWithPk(groupPk);
  }

  private void handleRequestDenyInvitees(String request_relative) {
  }

  protected void handleRequestNavigateTo(String request_relative) {
  }

  private void showGroupDetail(ILPGroup group) {
    // The current user must equal the group's admin to get the owner panel; everyone else gets the
    // member panel. The owner panel is built on the calling thread, the member panel on a new
    // thread.
    if (ILPBookRegistry.instance().getCurrentUser().equals(group.getAdmin())) {
      showOwnedGroupDetail(group);
    } else {
      showJoinedGroupDetail(group);
    }
  }

  private void showJoinedGroupDetail(final ILPGroup group) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        String html = getHtmlBuilder().getSidePopJoinedGroupDetails(group);
        ILPViewRegistry
          .instance()
          .getViewMediator()
          .runInUIThread(
            new Runnable() {
              public void run() {
                getWebView().setAndShowDetail(html);
              }
            }
          );
      }
    })
      .start();
  }

  private void showOwnedGroupDetail(ILPGroup group) {
    // Builds and shows the owner panel on the calling thread, offering every licensed or loaded
    // course; any failure is logged and shown as a warning instead.
    try {
      List<ILPCourseDef> allCourses =
        ILPCourseManager.instance().fetchAllCoursesLicensedOrLoaded();
      String html =
        getHtmlBuilder().getSidePopOwnedGroupDetails_withAvailableCourses(group, allCourses);
      webView.setAndShowDetail(html);
    } catch (Exception ex) {
      logger.error("Could not showOwnedGroupDetail", ex);
      ILPBaseRegistry
        .instance()
        .getViewHelper()
        .displayWarningCode("message.internal.error");
    }
  }

  /**
   * Shows a welcome window, except the user is logged in and has cloud set up.
   * @return whether a welcome sharing should be presented or not.
   */
  private boolean shouldShowSharingWelcome() {
    // Welcome shows whenever the user is logged out, and for every cloud type other than
    // CLOUD_SERVICE_AMAZONS3 even when logged in.
    return !(
      ILPBookSettingsHelper.instance().getCloudServiceType() ==
        CloudServiceType.CLOUD_SERVICE_AMAZONS3 &&
        ILPBookSettingsHelper.instance().isLoggedIn()
    );
  }

  public void showCloudSyncOverview() {
    // Synchronous: builds the cloud view and sets it directly after clearing pageLoaded.
    String html = getHtmlBuilder().getCloudView();
    pageLoaded = false;
    webView.setText(html);
  }

  private void syncAll() {
    try {
      // The overlay is hidden in finally, including both early returns. A cloud type must be
      // chosen and the cloud service must report itself available; each failure shows an async
      // notice and stops. Unlike assureCloudConnected, this does not initialize the service.
      showOverlayProcessing(LocalizedString.getInstance().lookup("sharing.label.synchronize"));

      if (
        ILPBookSettingsHelper
          .instance()
          .getCloudServiceType()
          .equals(CloudServiceType.CLOUD_SERVICE_NONE)
      ) {
        logger.warn("Aborting synchronize all courses: no cloud service chosen.");
        ILPBaseRegistry
          .instance()
          .getViewHelper()
          .alertNoticeCodeAsync("message.cloud.connection.refuse.no.service.chosen");
        return;
      }

      if (
        ILPBookRegistry.instance().getCloudService().isCloudServiceAvailable() == false
      ) {
        logger.warn("Aborting synchronize all courses");
        ILPBaseRegistry
          .instance()
          .getViewHelper()
          .alertNoticeCodeAsync("message.cloud.connection.refuse.not.connected");
        return;
      }

      // After checkCloudMigration all courses are synchronized and the cloud view rebuilt.
      IAUserManager.checkCloudMigration();

      ILPSynchronizer.instance().synchronizeAllCourses(true, true);
      navigateToCloudView();
    } finally {
      hideOverlayProcessing();
    }
  }

  public List<ILPCourseProduct> getRequiredCoursesList(ILPGroup group) {
    // One course product per granted course, in grant order; a null grant list gives an empty
    // list.
    List<ILPCourseProduct> courses = new ArrayList<>();
    List<ILPCourseDef> grantedCourses = group.getGrantedCourses();
    if (grantedCourses != null) {
      for (ILPCourseDef cd : grantedCourses) {
        courses.add(cd.getCourseProduct());
      }
    }
    return courses;
  }

  private boolean checkForSharing() {
    // Requires, in order, checkForNetwork, the cloud type CLOUD_SERVICE_AMAZONS3 and a linked
    // sharing connector; the connector is only queried when the first two hold.
    if (checkForNetwork()) {
      return ILPBookSettingsHelper
          .instance()
          .getCloudServiceType()
          .equals(CloudServiceType.CLOUD_SERVICE_AMAZONS3) &&
        ILPSharingService.instance().getConnector().isLinked();
    }
    return false;
  }

  /**
   * Icon types keyed by a short code. get looks the code up in a map filled once in the static
   * block; an unknown code returns null, not SHARING_ICON_UNKNOWN. Example: get("note") returns
   * SHARING_ICON_NOTE, get("other") returns null.
   */
  public enum SharingIconType {
    SHARING_ICON_USER_TOPIC("userTopic"),
    SHARING_ICON_ANSWER("answer"),
    SHARING_ICON_NOTE("note"),
    SHARING_ICON_UNKNOWN("unknownSharingIconType");

    private static final Map<String, SharingIconType> lookup = new HashMap<>();
    private String code;

    static {
      for (SharingIconType type : EnumSet.allOf(SharingIconType.class)) {
        lookup.put(type.getCode(), type);
      }
    }

    private SharingIconType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    public static SharingIconType get(String code) {
      return lookup.get(code);
    }
  }

  public boolean isReadyForCloudActivation() {
    // All four must hold: some cloud exists, the user is logged in, no cloud service is chosen
    // yet, and the user may use the cloud.
    return (
      ILPCloudHelper.hasAnyCloud() &&
        ILPBookSettingsHelper.instance().isLoggedIn() &&
        ILPBookSettingsHelper
          .instance()
          .getCloudServiceType()
          .equals(CloudServiceType.CLOUD_SERVICE_NONE) &&
        ILPBookRegistry.instance().isAllowedToUseCloud()
    );
  }
}
