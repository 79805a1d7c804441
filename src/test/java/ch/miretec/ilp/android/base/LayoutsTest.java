/*
 * Checks every layout the app ships against the views its code finds in it. The LOOKUPS lines
 * become a map from layout name to tokens, and the layouts come from the four module R classes,
 * kept only where the layout's XML lies in the app's own resource folder. Each layout is inflated
 * into a fresh FrameLayout under the manifest's theme. Its tokens are then read left to right: a
 * capitalised token names the class that the ids after it must have, and any other token is an id,
 * or "." for the root, that must resolve to a view of that class.
 */
package ch.miretec.ilp.android.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Every layout of the app inflates under the manifest's theme, and holds each view the code looks up in it, of the class
 * the code casts it to (each web view handed to AndroidWebViewAdapter is an ExtendedWebView; "." is the root, which an
 * ArrayAdapter needs to be a TextView).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * One line per layout: its name, then class names and ids mixed, a class name applying to
	 * every id after it up to the next class name. "dialog_simple Button btn0 btn1 TextView
	 * dialog_content dialog_title" asks for btn0 and btn1 as Buttons and the other two as
	 * TextViews. Ids with an "android:" prefix are looked up among the platform's ids, the rest
	 * among the app's. A layout named on two lines keeps only the later one, since the map is
	 * keyed by name.
	 */
	static final String[] LOOKUPS = {
		"action_dialog ListView action_list", "annotation_dialog ExtendedWebView webViewContent",
		"answer_editor ExtendedWebView answer_web_view TextView exitBtn cancelBtn",
		"answer_popup_dialog TextView title ExtendedWebView webViewContent SeekBar seek_bar",
		"appearance_view ImageView font_size_decrease_button font_size_increase_button font_size_reset_button SeekBar slider_bar",
		"browser_popup_dialog ExtendedWebView webViewContent", "classification_toc_row RelativeLayout row_background TextView title",
		"container_menu ImageButton nav_back menu_options TextView menu_title FrameLayout container", "content_menu ListView issue_list",
		"course_marker_phone_row TextView access_path topic_title marker_text",
		"course_note_row TextView access_path topic_title titleNote textNote issue_title ImageView note_thumbnail_image WebView note_thumbnail_svg RelativeLayout note_thumbnail_svg_container",
		"course_note_toc_row_node_issue TextView title", "course_note_toc_row_note ImageView note_image TextView title",
		"course_phone_menu ListView courseTocList ImageButton menu_toc_options nav_toc_back TextView menu_toc_title View menu_toc_container",
		"course_row TextView courseTitle ImageView courseImage RelativeLayout course_row", "course_search_phone_row TextView title textSearch",
		"course_search_phone_view ProgressBar progress_bar EditText search_box ImageView clear_search", "course_search_row TextView textSearch",
		"course_search_view ProgressBar progress_bar EditText search_box ImageView clear_search", "course_select_footer View course_sel_fragment",
		"dialog_container FrameLayout container", "dialog_custom_row TextView . text1",
		"dialog_multiple LinearLayout btnContainer TextView dialog_content dialog_title", "dialog_simple Button btn0 btn1 TextView dialog_content dialog_title",
		"e_book_detail_view_fragm View notice_view ExtendedWebView webViewContent",
		"ebook_phone_menu ImageButton nav_back menu_options TextView menu_title ListView overview_section_title View menu_container",
		"exercise_detail_view_fragm View notice_view ExtendedWebView webViewContent",
		"exercise_toc_custom_row TextView exerciseId title ImageView processed bookmarked",
		"filter_dialog Switch issuesOnOff categoriesOnOff NumberPicker categPicker Button bottomBtn SegmentedRadioGroup dif_group solv_group corr_group"
			+ " TextView categoriesPickerTitle issuesPickerTitle titleOne titleTwo titleThree bottomText titleDif titleSolv titleCorr"
			+ " RadioButton btnAlleDif btnLeicht btnMittel btnSchwer btnAlleSolv btnUngelost btnGelost btnAlleCorr btnFalsch btnRichtig",
		"fullscreen_fragm ExtendedWebView webViewContent", "fullscreen_phone_view View detailViewContent",
		"general_phone_view ExtendedWebView webViewContent View notice_view ConstraintLayout webview_overlay TextView msg",
		"global_search_view ExtendedWebView webViewContent ImageButton ebookSearchBtn",
		"image_annotation_view ImageButton cancel_btn save_btn edit_btn ImageView annotationBtn clearBtn ExtendedWebView webView",
		"issue_course_phone_fragm ListView courseSelectionList TextView course_selection_title View course_selection_title_divider",
		"lms_web_view ExtendedWebView webViewContent ImageView logoWebView Button goBack goForward TextView title", "loading_dialog TextView loading_text",
		"login_dialog EditText usernameEditText passwordEditText TextView usernameLabel passwordLabel Button cancelButton okButton",
		"marker_view ImageButton btn_deleteAll TextView txt_deleteAll LinearLayout deleteContainer buttonsLL SeekBar intensity_bar",
		"master_options_bookmark ImageView all_issues_bookmark",
		"master_options_ebook TextView ebook_progress ImageView show_ebook_actions ebook_add_topic show_ebook_dashboard show_ebook_content_filter",
		"master_options_exercise TextView exercise_progress ImageView show_exercise_actions show_exercise_filter show_exercise_dashboard show_exercise_content_filter",
		"master_options_notes ImageView show_note_actions show_note_dashboard", "master_options_resource ImageView show_resource_filter",
		"master_options_row TextView optionTitle ImageView optionImage more_options_indicator",
		"master_options_search ImageView search_google search_wikipedia all_issues_search", "master_options_section_row TextView section_title",
		"master_view_fragm LinearLayout right_option_container master_view_sub_options TextView content_menu currCourse currIssue currEdition"
			+ " RelativeLayout courseSection ImageView courseCoverImage ListView masterViewList ImageButton issueInfoButton",
		"master_view_issue_phone_frag ListView masterViewList RelativeLayout section_course section_all_issues TextView issue_toc_title course_title"
			+ " ImageView course_image CheckBox issue_select_all View issue_divider",
		"master_view_phone_fragm ListView masterViewList View issue_info_phone_menu inner_fragment TextView issue_title issue_toc_title course_title"
			+ " ImageView course_image RelativeLayout section_course LinearLayout masterViewOptions",
		"master_view_phone_fragm_issue Spinner exerciseGroupDropdown View exerciseGroup_divider ListView masterViewList RelativeLayout section_course"
			+ " TextView issue_toc_title course_title ImageView course_image issue_chooser_icon",
		"media_tab_menu TabLayout segmentedTabLayout", "notes_tab_menu TabLayout segmentedTabLayout",
		"phone_view_drawer DrawerLayout drawer_layout View navigation_drawer navigation_drawer_right ImageButton menuLeftButton phone_menu_button"
			+ " TextView issue_title CoordinatorLayout splitView segmentedControl BottomNavigationView bottomNavigationView",
		"portal_manager LinearLayout sideBarContent View splitView", "portal_settings ListView android:list",
		"portalv2 ExtendedWebView webViewContent ImageButton downloadBtn notificationBtn helpBtn feedbackBtn aboutBtn settingsBtn ImageView mandantLogo View webViewFrame",
		"portalv2_phone ExtendedWebView webViewContent View settings_frame", "quiz_exercise_dialog ExtendedWebView webViewContent",
		"scenario_view ExtendedWebView webViewContent ConstraintLayout webview_overlay ImageView appearanceView markerView postitView scenarioExit TextView timer msg",
		"send_problem_report_dialog TextView title content nameLabel emaiLabel problemLabel mandantLabel singelMandantlabel View typeLabel"
			+ " EditText name email problem Spinner typeSpinner mandantSpinner Button okBtn cancelBtn",
		"sharing_view ExtendedWebView webViewContent View notice_view ImageButton transactionsBtn groupAdminBtn groupMemberBtn cloudBtn",
		"sidebar ImageView sideBarLogo ViewGroup sideBar RelativeLayout sideBarMainContainer LinearLayout home scroller sidebarBottom",
		"spinner_item TextView .",
		"split_view LinearLayout masterView masterViewTabs detailViewTabs masterViewFullscreenTabs commandTools SplitPaneLayout splitPaneLayout"
			+ " ImageView logoBar View masterViewContent detailViewContent",
		"sub_phone_menu ImageButton nav_back menu_options TextView menu_title FrameLayout sub_fragment_container",
		"sub_toc_phone_menu ImageButton nav_toc_back menu_toc_options TextView menu_toc_title View sub_fragment_container",
		"topic_popup_dialog ExtendedWebView webViewContent ImageView navigateBtn", "topic_toc_row TextView access_path title ImageView processed bookmarked",
		"video VideoView videoview",
		"web_view ExtendedWebView webViewContent ImageView logoWebView stopButton goBack goForward goAction goButton RelativeLayout urlBar EditText urlField" };

	/**
	 * Packages tried in this order for a class name from LOOKUPS; the first that holds the simple
	 * name wins, so "View" misses android.widget. and is found in android.view., and a name
	 * present in two of them resolves to the earlier.
	 */
	static final String[] PACKAGES = { "android.widget.", "android.view.", "android.webkit.", "ch.miretec.ilp.android.base.extensions.",
		"ch.miretec.ilp.android.base.dlg.", "com.mobidevelop.widget.", "androidx.drawerlayout.widget.", "androidx.coordinatorlayout.widget.",
		"androidx.constraintlayout.widget.", "com.google.android.material.bottomnavigation.", "com.google.android.material.tabs." };

	@Test
	public void layoutsInflateWithTheViewsTheCodeLooksUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's application theme is wrapped around the application context, so theme
		// attributes used by the layouts and their views resolve to the app's values rather than
		// the platform default.
		Context themed = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
		Map<String, String> lookups = new HashMap<>();
		// The key is the text up to the first space and the value the rest; a line holding only a
		// name would make indexOf return -1 and substring throw, so each line needs a space after
		// its name.
		for (String line : LOOKUPS)
			lookups.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
		// the four R classes share one id space with the libraries' layouts: keep the app's own
		Map<String, Integer> layouts = new TreeMap<>();
		// Only fields with a matching XML file under src/main/res/layout are kept; the path is
		// relative to the working directory, so no file is found unless the test runs from the
		// module's root. The TreeMap orders layouts by name, so a failure is always the
		// alphabetically first bad layout.
		for (String r : new String[] { "base", "config", "detailview", "masterview" })
			for (Field f : Class.forName("ch.miretec.ilp.android." + r + ".R$layout").getFields())
				if (new File("src/main/res/layout", f.getName() + ".xml").exists())
					layouts.put(f.getName(), f.getInt(null));
		// Every layout named in LOOKUPS must be one of the app's; otherwise a misspelt name would
		// be checked nowhere, since the loop below fetches lookups by the names taken from the R
		// classes.
		assertTrue(layouts.keySet().containsAll(lookups.keySet()));

		// Every app layout is inflated, also those without a LOOKUPS line, so an inflation error
		// in any of them fails the test.
		for (Map.Entry<String, Integer> layout : layouts.entrySet()) {
			// A new parent for each layout keeps findViewById and getChildAt(0) within the layout
			// just inflated.
			FrameLayout parent = new FrameLayout(themed); // a parent, as the code gives, also takes a <merge> layout
			// attachToRoot true puts the inflated views under parent, which a <merge> root
			// requires; the layout's own root is then parent's first child.
			LayoutInflater.from(themed).inflate(layout.getValue(), parent, true);
			// The expected class is reset to View for each layout, so ids listed before any class
			// name only have to be some view.
			Class<?> type = View.class;
			// A layout without a line yields "", whose split gives one empty token; that token is
			// skipped below.
			for (String token : lookups.getOrDefault(layout.getKey(), "").split(" ")) {
				if (token.isEmpty())
					continue;
				// Class names begin with a capital; ids, "." and "android:list" do not, so they
				// fall through to the view lookup.
				if (Character.isUpperCase(token.charAt(0))) {
					type = null;
					// The loop stops at the first package holding the class; each miss throws
					// ClassNotFoundException, ignored so the next package is tried.
					for (int i = 0; type == null && i < PACKAGES.length; i++)
						try {
							type = Class.forName(PACKAGES[i] + token);
						} catch (ClassNotFoundException e) {
						}
					assertNotNull(token, type);
					// A class token names no view, so nothing is looked up for it.
					continue;
				}
				// "." takes the root as parent's first child; "android:list" becomes
				// "android:id/list" and any other id "<package>:id/<id>", a full resource name
				// that getIdentifier resolves with null type and package, returning 0 for a name
				// not in the resources.
				View view = token.equals(".") ? parent.getChildAt(0) : parent.findViewById(app.getResources().getIdentifier(
						token.contains(":") ? token.replace(":", ":id/") : app.getPackageName() + ":id/" + token, null, null));
				String where = layout.getKey() + " " + token + ": " + (view == null ? "missing" : view.getClass().getName());
				// isInstance is false for null, so this single check fails both a missing view and
				// a view of another class, and the message tells which.
				assertTrue(where, type.isInstance(view));
				if (view instanceof TabLayout) // the tab menus set icons on tabs 0..2
					assertTrue(where, ((TabLayout) view).getTabCount() >= 3);
			}
		}
	}
}
