/*
 * Builds the HTML of a resource settings board. getResourcesSettings first sets up an
 * ILPResourceFilter for the current issue, then places a content grid into the structure template
 * and fills its grid items with block templates for images, media and the issue scope. The filter
 * decides whether each block and row is shown and whether a row is disabled, so it must be
 * configured before the block methods query it. Labels come from nls and the inherited helpers
 * rfo, rao, rfol and raol, and finalizeHtml from the base class is applied last.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.view.ILPResourceFilter;

public class ILPResourceSettingsHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

	// Logger:
	
	private static final ILogger logger = ILPLogManager.getLogger(ILPResourceSettingsHTMLBuilder.class);
	
	
	// Managers:

	private ILPResourceFilter resourceFilter = new ILPResourceFilter();
	
	
	// Variables:

	private ILPIssueDef currentIssue;
	/**
	 * Read only by fillBlockResourceScope, where it checks the all-issues box; it does not change
	 * the filter itself.
	 */
	private boolean allIssues;
	
	
	// ***********************************
	// ************ METHODS **************
	// ***********************************

	// INIT
	
	public ILPResourceSettingsHTMLBuilder(ILPAbstractWebV2ViewController viewController,
										  ILPIssueDef currentIssue,
										  boolean allIssuesIncluded) {
		
		// The base class receives the view controller that getViewController later casts.
		super(viewController);
		this.currentIssue = currentIssue;
		this.allIssues = allIssuesIncluded;
	}

	
	@Override
	public ILPResourceDetailViewController getViewController() {
		// The cast means this builder must be built with an ILPResourceDetailViewController,
		// otherwise calling this throws ClassCastException.
		return (ILPResourceDetailViewController)super.getViewController();
	}
	
	
	@Override
	protected String getStructureHtml() {
		// Both public builders start from this same template.
		return loadTemplateWithName("templates/board/boardStructureTemplate.html");
	}

	
	// RESOURCE SETTINGS
	
	public String getEmptyOverview() {
		
		String html = getStructureHtml();
		// Nothing is substituted here except what finalizeHtml does, which gives an empty board.
		html = finalizeHtml(html);
		
		return html;
	}

	public String getResourcesSettings() {
		
		// INIT RESOURCE GROUPS:
		
		resourceFilter.setCurrentIssue(currentIssue);
		// The issue is set, the groups are built and then configured on every call, so the show
		// and enabled checks below reflect the issue passed to the constructor.
		resourceFilter.initAvailableResourceGroups(currentIssue);
		
		resourceFilter.configureResourceGroups();
		
		
		// CREATE HTML:
		
		String html = getStructureHtml();
		
		// ${content} and ${title} are filled before the blocks are placed into ${gridItems}.
		html = fillContentGrid(html);
		html = fillBlockTemplate(html);
		
		html = finalizeHtml(html);
		
		return html;
	}

	
	private String fillContentGrid(String html) {
		
		String contentGridHtml =  loadTemplateWithName("templates/board/boardContentGridTemplate.html");

		// The grid template is put in place of ${content}, and the localized board title then goes
		// into ${title}.
		html = rfo("${content}", contentGridHtml, html);
		html = rfo("${title}", nls("label.toolitem.resources"), html);
		
		return html;
	}
	

	private String fillBlockTemplate(String html) {
		
		// RESULT HTML
		
		StringBuffer buffer = new StringBuffer();
		
		// Block content templates:
		
		String blockTemplateHtml = loadTemplateWithName("templates/board/boardBlockTemplate.html");

		// Images block content templates:
		
		if (resourceFilter.isResourceTypeShow(ILPResource.MediaType.IMAGE_EXERCISE) || 
			resourceFilter.isResourceTypeShow(ILPResource.MediaType.IMAGE_TOPIC)) {
			
			// Target Allocation:
		
			String blockHTML = blockTemplateHtml;
			// Strings are immutable, so each block fills its own copy and blockTemplateHtml stays
			// unfilled for the next block.
			blockHTML = rfo("${blockTitle}", nls("label.board.showImages"), blockHTML);
			
			// Fill indices of board block resource groups: hide/ disable rows:
			
			String blockContentHTML = fillBlockResourceImages();
			blockHTML = rfo("${blockContent}", blockContentHTML, blockHTML);
			
			// Blocks are appended in the order images, media, filter, which is their order on the
			// board.
			buffer.append(blockHTML);
		}

		
		// Media block content templates:

		if (resourceFilter.isResourceTypeShow(ILPResource.MediaType.VIDEO) || 
			resourceFilter.isResourceTypeShow(ILPResource.MediaType.AUDIO) ||
			resourceFilter.isResourceTypeShow(ILPResource.MediaType.DOCUMENT)) {
			
			// Target Allocation:
		
			String blockHTML = blockTemplateHtml;
			// The media block appears if any one of video, audio or document is shown, and inside
			// it each row is then decided on its own.
			blockHTML = rfo("${blockTitle}", nls("label.board.showMedia"), blockHTML);
			
			// Fill indices of board block resource groups: hide/ disable rows:
			
			String blockContentHTML = fillBlockResourceMedia();
			blockHTML = rfo("${blockContent}", blockContentHTML, blockHTML);
			
			buffer.append(blockHTML);
		}

		
		// Filter block content templates:
		
		String blockHTML = blockTemplateHtml;
		// The filter block is always added, even when neither the image block nor the media block
		// is.
		blockHTML = rfo("${blockTitle}", nls("label.board.filter"), blockHTML);

		String blockContentHTML = fillBlockResourceScope();
		blockHTML = rfo("${blockContent}", blockContentHTML, blockHTML);
		
		buffer.append(blockHTML);

		
		// ******************************
		
		// Configure content block template:

		String blockTemplateBuffer = buffer.toString();
		// All blocks are joined with no separator and placed into the grid at once.
		html = rfo("${gridItems}", blockTemplateBuffer, html);
		
		return html;
	}

	
	private String fillBlockResourceImages() {
		
		String html  = 
			loadTemplateWithName("templates/board/boardBlockResourceImagesTemplate.html");

		html = rfol("label.course.toc.title", html);
		html = rfol("label.course.exercises", html);
		
		// Hide rows: ${hideRowTopicImages} ${hideRowExerciseImages}
		
		if (!resourceFilter.isResourceTypeShow(ILPResource.MediaType.IMAGE_TOPIC)) {
			// Hiding depends on isResourceTypeShow and disabling on isResourceTypeEnabled, so a
			// visible row can still be disabled; the placeholders are only filled in the negative
			// case.
			html = rao("${hideRowTopicImages}", "pHidden", html);
		}
		
		if (!resourceFilter.isResourceTypeShow(ILPResource.MediaType.IMAGE_EXERCISE)) {
			html = rao("${hideRowExerciseImages}", "pHidden", html);
		}
		
		// Disable rows: ${disableRowTopicImages} ${disableRowExerciseImages}
		
		if (!resourceFilter.isResourceTypeEnabled(ILPResource.MediaType.IMAGE_TOPIC)) {
			html = rao("${disableRowTopicImages}", "disabled", html);
		}
		
		if (!resourceFilter.isResourceTypeEnabled(ILPResource.MediaType.IMAGE_EXERCISE)) {
			html = rao("${disableRowExerciseImages}", "disabled", html);
		}
		
		return html;
	}

	
	private String fillBlockResourceMedia() {
		
		String html  = 
			loadTemplateWithName("templates/board/boardBlockResourceMediaTemplate.html");

		html = rfol("tooltip.resources.videos", html);
		html = rfol("tooltip.resources.audios", html);
		html = rfol("label.resourceGroup.plural.4", html);
		
		// Hide rows: ${hideRowVideos} ${hideRowAudios} ${hideRowDocuments}
		
		if (!resourceFilter.isResourceTypeShow(ILPResource.MediaType.VIDEO)) {
			html = rao("${hideRowVideos}", "pHidden", html);
		}
		
		if (!resourceFilter.isResourceTypeShow(ILPResource.MediaType.AUDIO)) {
			html = rao("${hideRowAudios}", "pHidden", html);
		}
		
		if (!resourceFilter.isResourceTypeShow(ILPResource.MediaType.DOCUMENT)) {
			html = rao("${hideRowDocuments}", "pHidden", html);
		}
		
		// Disable rows: ${disableRowVideos} ${disableRowAudios} ${disableRowDocuments}
		
		if (!resourceFilter.isResourceTypeEnabled(ILPResource.MediaType.VIDEO)) {
			// Same pattern as the image rows: each media type is disabled separately from whether
			// it is shown.
			html = rao("${disableRowVideos}", "disabled", html);
		}
		
		if (!resourceFilter.isResourceTypeEnabled(ILPResource.MediaType.AUDIO)) {
			html = rao("${disableRowAudios}", "disabled", html);
		}
		
		if (!resourceFilter.isResourceTypeEnabled(ILPResource.MediaType.DOCUMENT)) {
			html = rao("${disableRowDocuments}", "disabled", html);
		}
		
		return html;
	}

	
	private String fillBlockResourceScope() {
		
		String html  = 
			loadTemplateWithName("templates/board/boardBlockResourceScopeTemplate.html");

		// Apply and label:

		if (allIssues) {
			// The box is checked only when the constructor got allIssuesIncluded true.
			html = rao ("${checkedAllIssues}", "checked", html);
		}

		html = raol("label.all.issues", html);
		
		return html;
	}
	
	
}
