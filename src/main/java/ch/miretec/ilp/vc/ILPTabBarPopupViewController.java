/*
 * Produces the HTML of a popup listing courses as tab bar items, each with a checkbox, icon and
 * title. getTabBarManagerHtml builds the list items through prepareListItems, loads the configured
 * template, and fills in the language code, localized title and items. A failed course fetch is
 * logged and leaves the list empty; any other exception is logged and returns whatever html had
 * been built so far, which is empty if the template never loaded.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;

public class ILPTabBarPopupViewController {

	
	/**
	 * One copy of this template is filled per course; the course id and reference go into data
	 * attributes on the list item.
	 */
	private static final String itemTemplate =
		"<li data-course-id=\"${tabbar.course.id}\" data-course-ref=\"${tabbar.course.ref}\"><label class=\"ios7-switch\"><input type=\"checkbox\" ${tabbar.item.checked}><span></span></label><div class=\"ebook-title inline\"><img src=\"${tabbar.item.ebook.icon}\"/></div><div class=\"ebook-title inline\">${tabbar.item.ebook.title}</div><div class=\"handle inline right\">&#9776;</div></li>";

	private static ILogger logger = ILPLogManager.getLogger(ILPTabBarPopupViewController.class);

	
	/**
	 * Static, so the template name is read from ApplicationConfig once, when the class is loaded.
	 */
	private static final String htmlTemplateFilename = 
		ApplicationConfig.instance().stringForKey("ILPView.tabBar.itemManager.url");
	
	
	// ***********************************
	// ********** METHODS ****************
	// ***********************************
	
	
	public static String getTabBarManagerHtml() {
		
		// Starting empty means a failure before the template loads returns an empty string.
		String html = "";
		
		try {
			String languageCode = ILPBaseSettingsHelper.instance().appLanguageCode();
			String listItems = prepareListItems();
			
			html = ILPSettingsHelper.instance().loadTemplateWithName(htmlTemplateFilename);
			
			html = html.replace("${language.code}", languageCode);
			html = html.replace("${tabbar.item.popup.title}", LocalizedString.getInstance().lookup("label.popup.tabBar.title"));
			html = html.replace("${tabbar.list.items}", listItems);
			
		} catch (Exception e) {
			logger.error("Creating tabBarManager html failed.", e);
		}

		return html;
	}


	private static String prepareListItems() {
		
		StringBuilder builder = new StringBuilder();
		
		try {
			for (ILPCourseDef course : ILPCourseManager.instance().fetchCoursesHavingTopicsOrExercisesOrderedByTab()) {
				
				// A null or negative tab order leaves the box unchecked; 0 or higher checks it,
				// for example -1 gives unchecked and 0 gives checked.
				String checked = (course.getTabOrder() == null || course.getTabOrder() < 0) ? "" : "checked";
				// An empty print code falls back to the edition, so a course with edition 3 and no
				// print code is shown as its title followed by ": 3".
				String printLabel = StringHelper.isEmpty(course.getPrintCode()) ? "" + course.getEdition() : course.getPrintCode();
				String title = course.getTitle() + ": " + printLabel;
				String iconUrl = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(course.getCourseProduct(), true);
				
				// String.replace swaps every occurrence of each placeholder, and the items are
				// appended in the order the fetch returns them.
				builder.append(itemTemplate.replace("${tabbar.item.checked}", checked)
						   				   .replace("${tabbar.item.ebook.icon}", iconUrl)
						   				   .replace("${tabbar.item.ebook.title}", title)
						   				   .replace("${tabbar.course.id}", course.getCourseId())
						   				   .replace("${tabbar.course.ref}", course.getReference())
						   				   .replace("${tabbar.course.taborder}", "" + course.getTabOrder()));
			}
			
		} catch (PersistenceException e) {
			logger.error("Could not fetch courses selected ordered.", e);
		}
		
		return builder.toString();
	}
	
}
