/*
 * Builds the portal's phone side menu. initOptionsHolder creates one AndroidOptionMenuHolder per
 * portal action, each bound to controllers taken from the Portal perspective fragment. drawOptions
 * then chooses which of those holders go into optionsList and refreshes optionsAdapter. Each entry
 * except settings first posts a changeSelectedView event that hides the settings fragment, then
 * calls the portal or notification controller, and finally posts closeRightMenu. drawOptions adds
 * the fields that initOptionsHolder assigns, so it relies on that method having run first.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;
import android.view.View;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.messaging.ILPNotificationViewController;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;

import java.util.HashMap;
import java.util.Map;

public class ILPPortalPhoneMenu extends ILPAbstractPhoneMenu {

  private static ILogger logger = ILPLogManager.getLogger(ILPPortalPhoneMenu.class);

  /**
   * Assigned in initOptionsHolder. allCoursesOptionHolder and myMessagesHolder stay null when
   * their conditions fail there. userOptionHolder holds either the account entry or the login
   * entry, depending on login state at build time.
   */
  private AndroidOptionMenuHolder onboardingOptionHolder;
  private AndroidOptionMenuHolder myCoursesOptionHolder;
  private AndroidOptionMenuHolder allCoursesOptionHolder;
  private AndroidOptionMenuHolder myMessagesHolder;
  private AndroidOptionMenuHolder userOptionHolder;
  private AndroidOptionMenuHolder helpOptionHolder;
  private AndroidOptionMenuHolder aboutOptionHolder;
  private AndroidOptionMenuHolder supportOptionHolder;
  private AndroidOptionMenuHolder settingsOptionHolder;

  @Override
  protected void initOptionsHolder() {
    // The casts assume the Portal perspective holds an AndroidTabBarHolder whose fragment is a
    // PortalV2WebViewFragment with V2 controllers; any other type throws ClassCastException here.
    AndroidTabBarHolder tabBarHolder = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId("Portal");
    final PortalV2WebViewFragment fragment = (PortalV2WebViewFragment) tabBarHolder.getPerspectiveFragment();
    final ILPPortalV2ViewController portalViewController = (ILPPortalV2ViewController) fragment.getViewController();
    final ILPNotificationViewController notificationViewController = (ILPNotificationViewController) fragment.getNotificationViewController();

    // reloadCurrentQuestion runs on a new background thread, so the click handler posts
    // closeRightMenu without waiting for the reload.
    onboardingOptionHolder = new AndroidOptionMenuHolder("Login", "icons/phone/mybooks_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
      @Override
      public void onClick() {
        hideSettingsFragment();
        new Thread(new Runnable() {
          @Override
          public void run() {
            portalViewController.getOnboardingViewController().reloadCurrentQuestion();
          }
        }).start();
        eventBroker.post("closeRightMenu");
      }
    });

    myCoursesOptionHolder = new AndroidOptionMenuHolder("portalV2.label.myEBooks", "icons/phone/mybooks_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
      @Override
      public void onClick() {
        hideSettingsFragment();
        // The navigation type is stored before the thread starts, so the setting already reads
        // MY_EBOOKS when showMyEProducts runs.
        ILPSettingsHelper.instance().setPortalV2NavigationType(ILPAbstractPortalV2ViewController.PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS);
        new Thread(new Runnable() {
          @Override
          public void run() {
            portalViewController.showMyEProducts();
          }
        }).start();
        eventBroker.post("closeRightMenu");
      }
    });

    // The flag defaults to true. drawOptions checks the same flag before adding this holder, which
    // is only built when the flag is set.
    if (ApplicationConfig.instance().getBoolean("ILPView.config.show.all.ebooks", true)) {
      allCoursesOptionHolder = new AndroidOptionMenuHolder("portalV2.label.allEBooks", "icons/phone/Providers_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
        @Override
        public void onClick() {
          hideSettingsFragment();
          ILPSettingsHelper.instance().setPortalV2NavigationType(ILPAbstractPortalV2ViewController.PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS);
          new Thread(new Runnable() {
            @Override
            public void run() {
              portalViewController.showAllEProducts();
            }
          }).start();
          eventBroker.post("closeRightMenu");
        }
      });
    }

    // Requires both login and the portal.notification flag, which defaults to false, so the
    // messages entry exists only when configured and signed in.
    if (ILPBookSettingsHelper.instance().isLoggedIn() && ApplicationConfig.instance().getBoolean("ILPView.portal.notification", false)) {
      myMessagesHolder = new AndroidOptionMenuHolder("notification.overview.header", "icons/portalV2/portal_notifcations_off.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
        @Override
        public void onClick() {
          hideSettingsFragment();
          notificationViewController.navigateToOverview(false);
          eventBroker.post("closeRightMenu");
        }
      });
    }


    // Login state is read once at build time. When logged in, the label is already localized and
    // the entry opens the account overview; otherwise the entry requests login with false.
    if (ILPBookSettingsHelper.instance().isLoggedIn()) {
      String myAccountLabel = LocalizedString.getInstance().lookup("portalV2.label.myAccount");
      userOptionHolder = new AndroidOptionMenuHolder(myAccountLabel, "icons/phone/account_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
        @Override
        public void onClick() {
          hideSettingsFragment();
          portalViewController.showUserAccountOverview();
          eventBroker.post("closeRightMenu");
        }
      });
    } else {
      userOptionHolder = new AndroidOptionMenuHolder("label.tooltip.portal.login", "icons/phone/account_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
        @Override
        public void onClick() {
          hideSettingsFragment();
          portalViewController.handleRequestLogin(false);
          eventBroker.post("closeRightMenu");
        }
      });
    }

    helpOptionHolder = new AndroidOptionMenuHolder("label.tooltip.portal.help", "icons/phone/help_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
      @Override
      public void onClick() {
        hideSettingsFragment();
        portalViewController.navigateToHelp();
        eventBroker.post("closeRightMenu");
      }
    });

    aboutOptionHolder = new AndroidOptionMenuHolder("label.tooltip.portal.about", "icons/phone/impressum_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
      @Override
      public void onClick() {
        hideSettingsFragment();
        portalViewController.navigateToAbout();
        eventBroker.post("closeRightMenu");
      }
    });

    supportOptionHolder = new AndroidOptionMenuHolder("label.tooltip.portal.feedback", "icons/phone/support_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
      @Override
      public void onClick() {
        hideSettingsFragment();
        portalViewController.navigateToFeedback(true);
        eventBroker.post("closeRightMenu");
      }
    });

    // Unlike every other entry, this one does not hide the settings fragment before navigating,
    // since its target is settings itself.
    settingsOptionHolder = new AndroidOptionMenuHolder("label.settings", "icons/phone/settings_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
      @Override
      public void onClick() {
        portalViewController.navigateToSettings();
        eventBroker.post("closeRightMenu");
      }
    });
  }

  @Override
  protected void drawOptions() {
    // Read once so every condition below sees the same wizard state.
    final boolean onboardingWizardActive = ILPViewRegistry.instance().getViewMediator().isOnboardingWizardActive();
    // Clearing first lets repeated calls rebuild the list rather than append duplicates.
    optionsList.clear();

    // Example: with the wizard active the list is onboarding, help, settings. With it inactive,
    // logged in and both flags on, the list is my courses, all courses, messages, help, about,
    // support, settings, user.
    if (!onboardingWizardActive) {
      optionsList.add(myCoursesOptionHolder);
    } else {
      optionsList.add(onboardingOptionHolder);
    }
    if (ApplicationConfig.instance().getBoolean("ILPView.config.show.all.ebooks", true) && !onboardingWizardActive) {
      optionsList.add(allCoursesOptionHolder);
    }

    if (ILPBookSettingsHelper.instance().isLoggedIn() && ApplicationConfig.instance().getBoolean("ILPView.portal.notification", false) && !onboardingWizardActive) {
      optionsList.add(myMessagesHolder);
    }

    optionsList.add(helpOptionHolder);
    if (!onboardingWizardActive) {
      optionsList.add(aboutOptionHolder);
    }
    if (!onboardingWizardActive) {
      optionsList.add(supportOptionHolder);
    }
    optionsList.add(settingsOptionHolder);
    if (!onboardingWizardActive) {
      optionsList.add(userOptionHolder);
    }

    // Tells the adapter that optionsList changed so the visible menu redraws with the new entries.
    optionsAdapter.notifyDataSetChanged();
  }

  @Override
  protected void initLeftMenuButton() {
    // In this menu the left button carries the main-content icon and closes the right drawer,
    // instead of acting as a back button.
    Bitmap icon = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();
    leftMenuButton.setImageBitmap(icon);

    leftMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeRightNavigationDrawer();
      }
    });
  }

  @Override
  protected void initRightMenuButton() {
    // INVISIBLE rather than GONE, so the hidden button still keeps its place in the layout.
    rightMenuButton.setVisibility(View.INVISIBLE);
  }

  @Override
  protected String getTitle() {
    return LocalizedString.getInstance().lookup("label.portal");
  }


  /**
   * Sends changeSelectedView with view set to settingsFragment and hide set to true; the event's
   * receivers perform the actual hiding.
   */
  private void hideSettingsFragment() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("view", "settingsFragment");
    map.put("hide", true);
    eventBroker.post("changeSelectedView", map);
  }
}
