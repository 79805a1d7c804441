/*
 * Builds the HTML pages of the annotation view by loading template files and filling their ${...}
 * placeholders one step at a time, then passing the result to the inherited finalizeHtml. Each
 * public get... method starts from the structure template and runs a chain of private fill...
 * helpers; each helper takes the current HTML string and returns a new one, so a helper only has
 * an effect if an earlier step left its placeholder in the text. Note pages share the title, key,
 * colour and state substitutions done by generalNoteReplacements. Detail pages add goto or open
 * buttons and info blocks on dates and sharing. Received notes (isReceived) get a read-only detail
 * view, a "sent from" header and an extra script that carries the note text, while own notes get
 * an editor; platform checks and editor settings change styles, hidden elements and bundle paths.
 */
package ch.miretec.ilp.vc.annotation;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.search.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPExternalEditorAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * HTMLBuilder on best case is creating html for the different pages from given templates and data.
 */
public class ILPAnnotationHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {
	
	/**
	 * Shared by all instances; it logs warnings for missing links, transactions or owners and
	 * errors from building link list items.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPAnnotationHTMLBuilder.class);

	/**
	 * Hands the view controller to the base builder; this class keeps no other state, so every
	 * page is rebuilt from templates on each call.
	 */
	public ILPAnnotationHTMLBuilder(ILPAbstractWebV2ViewController viewController) {
		super(viewController);
	}
	
	/**
	 * Every page starts from this template, which is loaded again on each call. The fill steps
	 * below expect to find ${content}, ${additionalStyles}, ${additionalScripts},
	 * ${additionalMeta} and ${additionalGlobalContentWrapperClasses} in it.
	 */
	@Override
	protected String getStructureHtml() {
		return loadTemplateWithName("templates/annotation/annotationStructureTemplate.html");
	}

	/**
	 * The selection content goes in first, then the wrapper placeholder gets the class
	 * nContentTypeSelection before finalizing; rfo is called as placeholder, value, text.
	 */
	public String getContentTypeSelection() {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentTypeSelection(structureHtml);
		return finalizeHtml(rfo("${additionalGlobalContentWrapperClasses}",
				"nContentTypeSelection", structureHtml));
	}

	/**
	 * The header is added only for received notes. fillContentNoteRichText runs before
	 * fillAdditionalsNoteRichText because, for a received note, it already fills
	 * ${additionalScripts} with the getContent script, and the CKEditor step then fills the same
	 * placeholder. Keep this order when adding steps.
	 */
	public String getNoteRichText(ILPNote iltNote, ILPAnnotationViewController viewController) {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);
		structureHtml = fillContentNoteRichText(structureHtml, iltNote);
		structureHtml = fillAdditionalsNoteRichText(structureHtml);

		return finalizeHtml(structureHtml);
	}

	/**
	 * The editor comes from the image annotation strategy of the nested view controller, so
	 * templates and scripts vary by strategy.
	 */
	public String getNoteDrawing(ILPNote iltNote, ILPAnnotationViewController viewController) {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);
		structureHtml = fillContentNoteDrawing(structureHtml, iltNote,
				viewController.getImageAnnotationViewController().getImageAnnotationStrategy());
		structureHtml = fillAdditionalsNoteDrawing(structureHtml, iltNote,
				viewController.getImageAnnotationViewController().getImageAnnotationStrategy());
		// The bundle prefix is rewritten after every template is in place so that it also reaches
		// the editor templates. On Android, methoddraw is used only with the SVG editor setting.
		// Off Android, svgedit is used with either SVG setting. Android without the SVG setting
		// keeps the plain prefix.
		if (SystemHelper.isAndroidSystem() && ILPSettingsHelper.instance().isExerciseDrawEditorSVG()) {
			structureHtml = rfo("http://bundle/", "http://bundle/methoddraw/", structureHtml);
		} else if (!SystemHelper.isAndroidSystem()) {
			if (ILPSettingsHelper.instance().isExerciseDrawEditorSVG()
					|| ILPSettingsHelper.instance().isExerciseDrawEditorSVGStylus()) {
				structureHtml = rfo("http://bundle/", "http://bundle/svgedit/", structureHtml);
			}
		}

		return finalizeHtml(structureHtml);
	}

	public String getNoteVideo(final SharingModel sharingModel, ILPAnnotationViewController viewController) {
		return null;
	}

	/**
	 * Only the content step runs here: no shared header and no extra styles or scripts.
	 */
	public String getNoteLocalLink(ILPNote iltNote, ILPAnnotationViewController viewController) {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentLocalLink(structureHtml, iltNote);
		return finalizeHtml(structureHtml);
	}

	/**
	 * The page shows just an icon chosen by the note's content type; no title or state
	 * placeholders are filled.
	 */
	public String getNoteExternalLink(ILPNote iltNote, ILPAnnotationViewController viewController) {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentExternalLink(structureHtml, iltNote);
		return finalizeHtml(structureHtml);
	}

	/**
	 * Unlike the local link page, this one also gets the shared header for received notes.
	 */
	public String getNoteExternalApplicationLink(ILPNote iltNote, ILPAnnotationViewController viewController) {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);
		structureHtml = fillContentExternalApplicationLink(structureHtml, iltNote);
		return finalizeHtml(structureHtml);
	}

	/**
	 * Header first, then the plain post-it content; no editor styles or scripts are loaded.
	 */
	public String getNotePlain(ILPNote iltNote, ILPAnnotationViewController viewController) {
		String structureHtml = getStructureHtml();
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);
		structureHtml = fillContentNotePlain(structureHtml, iltNote);
		return finalizeHtml(structureHtml);
	}

	/**
	 * All three file names come from the strategy, so swapping the strategy swaps the whole
	 * editor. The wrapper class nFullExtendedEditor is the same one the rich text page uses.
	 */
	private String fillAdditionalsNoteDrawing(String structureHtml, SharingModel sharingModel,
			ILPAbstractImageAnnotationStrategy imageAnnotationStrategy) {
		String styles = loadTemplateWithName(imageAnnotationStrategy.getEditorStylesFileName());
		String scripts = loadTemplateWithName(imageAnnotationStrategy.getEditorScriptsFileName());
		String additionalMeta = loadTemplateWithName(imageAnnotationStrategy.getEditorMetaFileName());
		structureHtml = rfo("${additionalStyles}", styles, structureHtml);
		structureHtml = rfo("${additionalScripts}", scripts, structureHtml);
		structureHtml = rfo("${additionalMeta}", additionalMeta, structureHtml);
		structureHtml = rfo("${additionalGlobalContentWrapperClasses}",
				"nFullExtendedEditor", structureHtml);
		return structureHtml;
	}

	/**
	 * ${additionalMeta} is filled with an empty string so that the placeholder text is not left in
	 * the page.
	 */
	private String fillAdditionalsNoteRichText(String structureHtml) {
		String styles = loadTemplateWithName("templates/richText/richTextCKEditorStyles.html");
		String scripts = loadTemplateWithName("templates/richText/richTextCKEditorScripts.html");
		String additionalMeta = "";
		structureHtml = rfo("${additionalStyles}", styles, structureHtml);
		structureHtml = rfo("${additionalScripts}", scripts, structureHtml);
		structureHtml = rfo("${additionalMeta}", additionalMeta, structureHtml);
		structureHtml = rfo("${additionalGlobalContentWrapperClasses}",
				"nFullExtendedEditor", structureHtml);
		return structureHtml;
	}

	private String fillContentTypeSelection(String structureHtml) {
		String content = loadTemplateWithName("templates/annotation/annotationContentTypeSelectionTemplate.html");
		// The class is empty on Android and "gHidden" on every other system, so the take-photo
		// choice shows only on Android.
		String cssClassTakePhotoHiddenOnWindows = SystemHelper.isAndroidSystem() ? "" : "gHidden";
		// Each icon gets its localized tooltip through nls before the block is inserted.
		content = rfo("${tooltipPlain}",
				nls("annotation.label.type.plainText"), content);
		content = rfo("${tooltipRichText}",
				nls("annotation.label.type.richText"), content);
		content = rfo("${tooltipDrawing}",
				nls("annotation.label.type.drawing"), content);
		content = rfo("${tooltipFilePick}",
				nls("annotation.label.type.filePick"), content);
		content = rfo("${tooltipExternalLink}",
				nls("annotation.label.type.externalLink"), content);
		content = rfo("${tooltipTakePhoto}",
				nls("annotation.label.type.takePhoto"), content);
		
		// On Android, rao puts an inline display:none style wherever the template has the
		// ${brutal.inline.style} placeholder.
		if (SystemHelper.isAndroidSystem()) {
			content = rao("${brutal.inline.style}", "style=\"display:none;\"", content);
		}
		
		// The inner rfo calls run first: the select-type label is filled, then the take-photo
		// class, and only then does String.replace put the block into every ${content} of the
		// structure.
		structureHtml = structureHtml.replace("${content}",
				rfo("${hideTakePhoto}",
						cssClassTakePhotoHiddenOnWindows,
						rfo("${annotation.label.selectType}",
								nls("annotation.label.selectType"), content)));
		return structureHtml;
	}

	private String fillContentNotePlain(String structureHtml, ILPNote iltNote) {
		// Plain notes, local links and external application links all share this template; only
		// the ${noteContentText} fill differs.
		String content = loadTemplateWithName("templates/annotation/annotationContentNotePlainTemplate.html");
		
		// The flex styles are set only on Android, so the post-it stretches to fill the view
		// there.
		if (SystemHelper.isAndroidSystem()) {
			content = rfo("${postit.container.style}", "style=\"display: flex; flex-flow: column; align-items: stretch\"", content);
			content = rfo("${postit.lower.style}", "style=\"display: flex; flex-grow: 1\"",content);
		}
		
		// The title is HTML-escaped, and a null title becomes an empty string instead of failing
		// in the escape call.
		String noteTitle = iltNote.getTitle() != null ? StringEscapeUtils.escapeHtml4(iltNote.getTitle()) : "";
		content = rfo("${noteTitle}", noteTitle, content);
		// The key goes in as decimal text, for example pk 42 gives "42"; the same value fills
		// ${notePk} in every note template.
		content = rfo("${notePk}", iltNote.getPk() + "", content);
		content = fillNoteContentTextWithPlainText(content, iltNote);
		// General replacements come after the text so that colour and state placeholders coming
		// from the text template are covered too.
		content = generalNoteReplacements(content, iltNote);

		structureHtml = replaceOrReturn(structureHtml, "${content}", content);
		return structureHtml;
	}

	private String fillContentExternalApplicationLink(String structureHtml, ILPNote iltNote) {
		String content = loadTemplateWithName("templates/annotation/annotationContentNotePlainTemplate.html");
		String noteTitle = iltNote.getTitle() != null ? StringEscapeUtils.escapeHtml4(iltNote.getTitle()) : "";
		content = rfo("${noteTitle}", noteTitle, content);
		content = rfo("${notePk}", iltNote.getPk() + "", content);
		// The first link fills ${noteContentText}. With a null link, the form is still shown and
		// the OneNote checkbox defaults by operating system.
		content = fillNoteContentWithApplicationLink(content, iltNote.getFirstLink());
		content = generalNoteReplacements(content, iltNote);

		structureHtml = replaceOrReturn(structureHtml, "${content}", content);
		return structureHtml;
	}

	private String fillContentNoteDrawing(String structureHtml, ILPNote iltNote,
			ILPAbstractImageAnnotationStrategy imageAnnotationStrategy) {
		String content;

		// The editor frame (title, key, colour, state) is built from an empty start string. The
		// ${editor} placeholder it brings is then filled by one of the two branches.
		content = fillContentEditorStructure(/* content */"", iltNote);

		// Own notes get the strategy's editor. Received notes get the read-only SVG detail, plus
		// the getContent script placed in the structure's ${additionalScripts}.
		if (!iltNote.isReceived()) {
			content = fillEditorDrawing(/* content */content, iltNote, imageAnnotationStrategy);
		} else {
			content = content.replace("${editor}",
					fillDetailNoteDrawing(/* content */"", iltNote));
			structureHtml = addOverrideGetContentDrawEditor(structureHtml, iltNote);
		}

		// String.replace fills every ${content} in the structure, not just the first.
		return structureHtml.replace("${content}", content);
	}

	/**
	 * Drawings reuse the rich text getContent script, so the SVG text reaches the page through the
	 * same template.
	 */
	private String addOverrideGetContentDrawEditor(String structureHtml, ILPNote iltNote) {
		return addOverrideGetContentRichText(structureHtml, iltNote);
	}

	private String fillDetailNoteDrawing(String content, ILPNote iltNote) {
		String detailContent = loadTemplateWithName("templates/annotation/annotationDetailContentNoteDrawingTemplate.html");
		// The note text is the SVG markup and goes in unescaped so that it renders as a drawing.
		detailContent = rfo("${svg}", iltNote.getText(), detailContent);
		// The key is filled first, then raol handles the "label.edit" key on the result.
		detailContent = raol("label.edit", rfo("${notePk}", iltNote.getPk() + "", detailContent));
		// The edit button is hidden for received notes. On the detail pages, own notes also come
		// through here and keep the button.
		detailContent = detailContent.replace("${hideEditNoteButton}", iltNote.isReceived() ? "gHidden" : "");
		return replaceOrReturn(content, "${detailContent}", detailContent);
	}

	/**
	 * Follows the drawing flow, but it also fills title and key on the built frame and puts in the
	 * CKEditor for own notes.
	 */
	private String fillContentNoteRichText(String structureHtml, ILPNote iltNote) {
		String content;
		content = fillContentEditorStructure(/* content */"", iltNote);

		String noteTitle = iltNote.getTitle() != null ? StringEscapeUtils.escapeHtml4(iltNote.getTitle()) : "";
		content = rfo("${noteTitle}", noteTitle, content);
		
		content = rfo("${notePk}", iltNote.getPk() + "", content);

		if (!iltNote.isReceived()) {
			content = fillEditorRichText(content, iltNote);
		} else {
			content = content.replace("${editor}",
					fillDetailNoteRichText(/* content */"", iltNote));
			structureHtml = addOverrideGetContentRichText(structureHtml, iltNote);
		}

		// Unlike the drawing path, the result goes through replaceOrReturn instead of
		// String.replace.
		return replaceOrReturn(structureHtml, "${content}", content);
	}

	private String addOverrideGetContentRichText(String structureHtml, ILPNote iltNote) {
		String htmlText = loadTemplateWithName("templates/annotation/annotationDetailGetContentTemplate.html");
		// Apostrophes are escaped first. Non-blank text then has all newlines removed; blank or
		// null text is passed on as it is.
		String ckEditorText = StringHelper.replaceAposWithEscapedApos(iltNote.getText());
		String fullNoteText = !StringHelper.isBlank(ckEditorText) 
				? StringHelper.removeAllNewlines(ckEditorText) 
				: ckEditorText;
		htmlText = rfo("${fullNoteText}", fullNoteText , htmlText);
		// The script lands in ${additionalScripts}, so it must run before any other step that
		// fills that placeholder on the same page.
		structureHtml = rfo("${additionalScripts}", htmlText, structureHtml);
		return structureHtml;
	}

	private String fillDetailNoteRichText(String content, ILPNote iltNote) {
		String detailContent = loadTemplateWithName("templates/annotation/annotationDetailContentNoteRichTextTemplate.html");
		// Rich text is stored HTML and goes in without escaping so that it renders as formatted
		// content.
		detailContent = rfo("${richText}", iltNote.getText(), detailContent);
		detailContent = raol("label.edit", rfo("${notePk}", iltNote.getPk() + "", detailContent));
		detailContent = detailContent.replace("${hideEditNoteButton}", iltNote.isReceived() ? "gHidden" : "");
		return replaceOrReturn(content, "${detailContent}", detailContent);
	}

	/**
	 * Title (escaped, empty when null), key and the general colour and state replacements go into
	 * the frame template. The frame is then placed at ${contentEditorStructure} of the given
	 * content.
	 */
	private String fillContentEditorStructure(String content, ILPNote iltNote) {
		String editorStructure = loadTemplateWithName("templates/annotation/annotationContentEditorStructureTemplate.html");
		String noteTitle = iltNote.getTitle() != null ? StringEscapeUtils.escapeHtml4(iltNote.getTitle()) : "";
		editorStructure = rfo("${noteTitle}", noteTitle, editorStructure);
		editorStructure = rfo("${notePk}", iltNote.getPk() + "", editorStructure);

		return replaceOrReturn(content, "${contentEditorStructure}", generalNoteReplacements(editorStructure, iltNote));
	}

	private String fillEditorDrawing(String content, SharingModel sharingModel,
			ILPAbstractImageAnnotationStrategy imageAnnotationStrategy) {
		// The template file name comes from the strategy, which lets each drawing editor bring its
		// own markup.
		String editorStructureTemplate = loadTemplateWithName(imageAnnotationStrategy.getEditorStructureTemplateFileName());
		
		// Only the external editor strategy gets the localized "retrieve external drawing" label;
		// other strategies leave that placeholder as the template has it.
		if (imageAnnotationStrategy instanceof ILPExternalEditorAnnotationStrategy) {
			editorStructureTemplate = rfo("${annotation.label.retrieveExternalDrawing}",
					nls("annotation.label.retrieveExternalDrawing"), editorStructureTemplate);
		}
		
		return replaceOrReturn(content, "${editor}", editorStructureTemplate);
	}

	private String fillEditorRichText(String content, ILPNote iltNote) {
		// The editor id is fixed to "annotation", and the note text goes in raw as the starting
		// content of the editor.
		String ckEditor = loadTemplateWithName("templates/richText/richTextCKEditorStructureTemplate.html");
		ckEditor = rfo("${editorId}", "annotation", ckEditor);
		ckEditor = rfo("${editorContent}", iltNote.getText(), ckEditor);
		return replaceOrReturn(content, "${editor}", ckEditor);
	}

	private String fillContentLocalLink(String structureHtml, ILPNote iltNote) {
		String content = loadTemplateWithName("templates/annotation/annotationContentNotePlainTemplate.html");
		String noteTitle = iltNote.getTitle() != null ? StringEscapeUtils.escapeHtml4(iltNote.getTitle()) : "";
		content = rfo("${noteTitle}", noteTitle, content);
		content = rfo("${notePk}", iltNote.getPk() + "", content);

		// A null link is logged and ${noteContentText} is not filled here. Website and OneNote
		// links get the link form, image URLs get an img tag, and any other link gets a file icon
		// chosen by its suffix.
		ILPLink firstLink = iltNote.getFirstLink();
		if (firstLink != null) {
			if (firstLink.getLinkType().equals(ILPLink.LinkType.LINK_TYPE_WEBSITE)
					|| firstLink.getLinkType().equals(ILPLink.LinkType.LINK_TYPE_ONENOTE)) {
				content = fillNoteContentWithApplicationLink(content, firstLink);
			} else {
				if (firstLink.urlPointsToImage()) {
					content = fillNoteContentTextWithImage(content, firstLink);
				} else {
					content = fillNoteContentTextWithFileIcon(content, firstLink);
				}

			}
		} else {
			logger.warn("Could not complete html for note content local link, link is null.");
		}

		content = generalNoteReplacements(content, iltNote);

		// own notes without a link yet get a command to pick a file
		if (!iltNote.isReceived() && !iltNote.hasLinks() )
		{
			// Locale.ENGLISH keeps %d in plain ASCII digits whatever the default locale, so pk 42
			// gives "pickFile?note=42".
			String pickFile = String.format(Locale.ENGLISH, "pickFile?note=%d", iltNote.getPk());
			content = fillAdditionalCommands(content, pickFile, "filePick");
		}

		structureHtml = replaceOrReturn(structureHtml, "${content}", content);
		return structureHtml;
	}

	private String fillContentExternalLink(String structureHtml, ILPNote iltNote) {
		// Only the icon template is loaded; the content type enum supplies its CSS class.
		String content = loadTemplateWithName("templates/annotation/annotationNoteTextUrlIconTemplate.html");
		content = rfo("${iconCss}",
				iltNote.getContentTypeEnum().getCssClass(), content);

		structureHtml = replaceOrReturn(structureHtml, "${content}", content);
		return structureHtml;
	}

	private String fillNoteContentTextWithPlainText(String htmlText, ILPNote iltNote) {
		String noteText = loadTemplateWithName("templates/annotation/annotationContentNotePlainTextTemplate.html");

		// On Android the text block gets flex-grow so that it fills the post-it height.
		if (SystemHelper.isAndroidSystem()) {
			noteText = rfo("${postit.text.style}", "style=\"flex-grow:1\"", noteText);
		}

		// Plain text is HTML-escaped, so markup typed into a plain note shows as text.
		noteText = rfo("${noteText}", StringEscapeUtils.escapeHtml4(iltNote.getText()), noteText);
		htmlText = replaceOrReturn(htmlText, "${noteContentText}", noteText);
		return htmlText;
	}

	private String fillNoteContentTextWithImage(String noteHtml, ILPLink iltLink) {
		String imgTag = loadTemplateWithName("templates/annotation/annotationNoteTextImageTemplate.html");
		// The source is the local server base plus "imageresource/" plus the link URL, for example
		// a URL "a.png" gives that base followed by "imageresource/a.png".
		imgTag = rfo("${imgSrc}", ILPBaseTypes.localhostUrlString() + "imageresource/" + iltLink.getUrl(), imgTag);
		noteHtml = replaceOrReturn(noteHtml, "${noteContentText}", imgTag);
		return noteHtml;
	}

	private String fillNoteContentWithApplicationLink(String noteHtml, ILPLink iltLink) {
		String htmlTemplate = loadTemplateWithName("templates/annotation/annotationContentNoteExternalLinkTemplate.html");
		String link = "";
		if (iltLink != null) {
			if (iltLink.getLinkType() == ILPLink.LinkType.LINK_TYPE_ONENOTE) {
				if (iltLink.getUrl().startsWith("onenote://") ) {
					link = iltLink.getUrl().replace("onenote://", "");
					htmlTemplate = rfo("${openInOnenote}", "checked", htmlTemplate);
				}
				else {
					link = iltLink.getUrl();
				}
				htmlTemplate = rfo("${onenoteLink}", StringEscapeUtils.escapeHtml4(link), htmlTemplate);
			} else if (iltLink.getLinkType() == ILPLink.LinkType.LINK_TYPE_WEBSITE) {
				link = iltLink.getUrl();
				htmlTemplate = rfo("${webLink}", StringEscapeUtils.escapeHtml4(link), htmlTemplate);
			}
		} else {
			// With no link, the open-in-OneNote box starts checked on every system except Windows,
			// where it is filled with an empty string.
			htmlTemplate = rfo("${openInOnenote}", !SystemUtils.IS_OS_WINDOWS ? "checked" : "", htmlTemplate);
		}
		noteHtml = replaceOrReturn(noteHtml, "${noteContentText}", htmlTemplate);
		return noteHtml;
	}

	private String fillNoteContentTextWithFileIcon(String htmlText, ILPLink iltLink) {
		String noteText = loadTemplateWithName("templates/annotation/annotationNoteTextFileIconTemplate.html");
		// ILPResource maps the URL suffix to an icon CSS class.
		noteText = rfo("${iconCss}", ILPResource.getResourceCssClassFromSuffix(iltLink.getUrlSuffix()), noteText);

		htmlText = replaceOrReturn(htmlText, "${noteContentText}", noteText);
		return htmlText;
	}
	
	/**
	 * Detail pages follow one pattern: goto button into an empty button string, detail frame with
	 * the localized title into ${content}, note content, then ${infoBlocks}. The note content step
	 * runs after the frame so that it fills the ${content} the detail template brings.
	 */
	public String getAnnotationDetailNotePlain(ILPNote iltNote) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		detailButtons = fillGotoAnnotationButton(/* detailButtons */detailButtons, iltNote.getPk());
		String detailStructure = nls("label.detail");
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentNotePlain(structureHtml, iltNote);

		// The header is added after the content, so a ${sharedAnnotationHeader} in either template
		// is reached.
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);

		String infoBlock = "";
		// Both info blocks start from an empty string and are concatenated, indication first. The
		// sharing block adds nothing when sharing is not allowed.
		StringBuilder infoBuilder = new StringBuilder(200);
		infoBuilder.append(fillNoteIndicationInfoBlock(/* infoBlock */infoBlock, iltNote));
		infoBuilder.append(fillNoteSharingInfoBlock(/* infoBlock */infoBlock, iltNote));

		structureHtml = rfo("${infoBlocks}", infoBuilder.toString(), structureHtml);

		return finalizeHtml(structureHtml);
	}
	
	public String getAnnotationDetailNoteDrawing(ILPNote iltNote) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		detailButtons = fillGotoAnnotationButton(/* detailButtons */detailButtons, iltNote.getPk());
		String detailStructure = nls("label.detail");
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);
		String content = "";
		// The frame fills ${content}, then the read-only drawing fills the ${editor} it brings.
		// Own notes also get the detail view here, not the editor.
		content = fillContentEditorStructure(/* content */content, iltNote);
		structureHtml = rfo("${content}", content, structureHtml);
		content = "";
		content = fillDetailNoteDrawing(/* content */content, iltNote);
		structureHtml = rfo("${editor}", content, structureHtml);

		String infoBlock = "";
		StringBuilder infoBuilder = new StringBuilder(200);
		infoBuilder.append(fillNoteIndicationInfoBlock(/* infoBlock */infoBlock, iltNote));
		infoBuilder.append(fillNoteSharingInfoBlock(/* infoBlock */infoBlock, iltNote));

		structureHtml = rfo("${infoBlocks}", infoBuilder.toString(), structureHtml);

		// The getContent script is added last, once all content placeholders are filled.
		structureHtml = addOverrideGetContentDrawEditor(structureHtml, iltNote);

		return finalizeHtml(structureHtml);
	}

	public String getAnnotationDetailNoteRichText(ILPNote iltNote) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		detailButtons = fillGotoAnnotationButton(/* detailButtons */detailButtons, iltNote.getPk());
		String detailStructure = nls("label.detail");
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentSharedAnnotationHeader(structureHtml, iltNote);
		String content = "";
		content = fillContentEditorStructure(/* content */content, iltNote);
		structureHtml = rfo("${content}", content, structureHtml);
		content = "";
		content = fillDetailNoteRichText(/* content */content, iltNote);
		structureHtml = rfo("${editor}", content, structureHtml);

		String infoBlock = "";
		StringBuilder infoBuilder = new StringBuilder(200);
		infoBuilder.append(fillNoteIndicationInfoBlock(/* infoBlock */infoBlock, iltNote));
		infoBuilder.append(fillNoteSharingInfoBlock(/* infoBlock */infoBlock, iltNote));

		structureHtml = rfo("${infoBlocks}", infoBuilder.toString(), structureHtml);

		// As with drawings, the note text script goes into ${additionalScripts} after everything
		// else.
		structureHtml = addOverrideGetContentRichText(structureHtml, iltNote);

		return finalizeHtml(structureHtml);
	}

	public String getAnnotationDetailNoteLink(ILPNote iltNote) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		detailButtons = fillGotoAnnotationButton(/* detailButtons */detailButtons, iltNote.getPk());
		String detailStructure = nls("label.detail");
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		// Local links use the same content step as the editable link page, including the file-pick
		// command for own notes without links.
		structureHtml = fillContentLocalLink(structureHtml, iltNote);

		String infoBlock = "";
		StringBuilder infoBuilder = new StringBuilder(200);
		infoBuilder.append(fillNoteIndicationInfoBlock(/* infoBlock */infoBlock, iltNote));
		infoBuilder.append(fillNoteSharingInfoBlock(/* infoBlock */infoBlock, iltNote));

		structureHtml = rfo("${infoBlocks}", infoBuilder.toString(), structureHtml);

		return finalizeHtml(structureHtml);
	}

	public String getAnnotationDetailNoteExternalLink(ILPNote iltNote) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		detailButtons = fillGotoAnnotationButton(/* detailButtons */detailButtons, iltNote.getPk());
		// The open-externally button is appended only for website or OneNote links; it is built
		// from an empty string and added after the goto button.
		if(iltNote.getFirstLink() != null
				&& (iltNote.getFirstLink().getLinkType().equals(ILPLink.LinkType.LINK_TYPE_WEBSITE) 
						|| iltNote.getFirstLink().getLinkType().equals(ILPLink.LinkType.LINK_TYPE_ONENOTE)))
		{
			detailButtons += fillOpenExternallyAnnotationButton("", iltNote.getPk());
		}
		String detailStructure = nls("label.detail");
		
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentLocalLink(structureHtml, iltNote);

		String infoBlock = "";
		StringBuilder infoBuilder = new StringBuilder(200);
		infoBuilder.append(fillNoteIndicationInfoBlock(/* infoBlock */infoBlock, iltNote));
		infoBuilder.append(fillNoteSharingInfoBlock(/* infoBlock */infoBlock, iltNote));

		structureHtml = rfo("${infoBlocks}", infoBuilder.toString(), structureHtml);

		return finalizeHtml(structureHtml);
	}

	/**
	 * There are no buttons at page level; each image annotation brings its own goto button in
	 * fillContentImageAnnotations.
	 */
	public String getAnnotationDetailImageAnnotations(List<ILPNote> imageAnnotations) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		String detailStructure = nls("label.detail");
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentImageAnnotations(structureHtml, imageAnnotations);

		return finalizeHtml(structureHtml);
	}
	
	public String getAnnotationDetailEditableFields(List<ILPNote> editableFields) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		// The goto button targets the first field's key only; an empty list gives no button.
		detailButtons = editableFields.size() > 0 ? fillGotoAnnotationButton(/* detailButtons */detailButtons, editableFields.get(0).getPk()) : "";
		String detailStructure = nls("label.detail");
		
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentEditableFields(structureHtml, editableFields);
		return finalizeHtml(structureHtml);
	}
	
	public String getAnnotationDetailHighlights(List<ILPNote> highlights) {
		String structureHtml = getStructureHtml();
		String detailButtons = "";
		// As with editable fields, only the first highlight's key gets a goto button.
		detailButtons = highlights.size() > 0 ? fillGotoAnnotationButton(/* detailButtons */detailButtons, highlights.get(0).getPk()) : "";
		String detailStructure = nls("label.detail");
		
		structureHtml = fillAnnotationDetailStructure(structureHtml, detailStructure, detailButtons);
		structureHtml = fillContentHighlights(structureHtml, highlights);
		return finalizeHtml(structureHtml);
	}

	/**
	 * Sets the detail wrapper class and puts the detail frame, with title and buttons, into
	 * ${content}. Later steps then fill the frame's own placeholders.
	 */
	private String fillAnnotationDetailStructure(String structureHtml, String detailStructure, String detailButtons) {
		structureHtml = rfo("${additionalGlobalContentWrapperClasses}",
				"nAnnotationDetail", structureHtml);
		String content = loadTemplateWithName("templates/annotation/annotationDetailStructureTemplate.html");
		content = rfo("${title}", detailStructure, content);
		content = rfo("${buttons}", detailButtons, content);

		structureHtml = replaceOrReturn(structureHtml, "${content}", content);
		return structureHtml;
	}
	
	private String fillContentImageAnnotations(String structureHtml, List<ILPNote> imageAnnotations) {
		// The template is loaded once and copied for each note; since strings are immutable, each
		// pass starts from a clean template.
		String htmlText = loadTemplateWithName("templates/annotation/annotationContentImageAnnotationTemplate.html");
		StringBuilder contentBuilder = new StringBuilder(200);
		for (ILPNote iltAnnotation : imageAnnotations) {
			String annotationIndicationBlock = fillNoteIndicationInfoBlock("", iltAnnotation);
			String imgSrc = ILPImageAnnotationHelper.formatImageSrc(iltAnnotation.getAccessPath());
			String svg = ILPImageAnnotationHelper.cleanSvgJsonComment(iltAnnotation.getText());
			// The size read from the cleaned SVG is passed as both scaled and original size, so no
			// scaling happens: 400 by 300 stays 400 by 300.
			CGSize svgSize = ILPImageAnnotationHelper.getSVGSize(svg);
			
			svg = ILPImageAnnotationHelper.adaptSizeOfSvgText_scaledWidth_scaledHeight_originalWidth_originalHeight
					(svg, svgSize.width, svgSize.height, svgSize.width, svgSize.height);
			
			String content = htmlText;
			// The key goes in through rao. The goto button then fills the ${gotoButton}
			// placeholder inside this item's own template.
			content = rao("${notePk}", iltAnnotation.getPk() + "", content);
			content = rfo("${img}", imgSrc, content);
			content = rfo("${svg}", svg, content);
			content = fillGotoAnnotationButton(content, iltAnnotation.getPk());
			content = rfo("${infoBlock}", annotationIndicationBlock, content);
			contentBuilder.append(content);
		}
		// An empty list gives an empty ${content} for the detail frame.
		return replaceOrReturn(structureHtml, "${content}", contentBuilder.toString());
	}
	
	private String fillContentHighlights(String structureHtml, List<ILPNote> highlights) {
		String htmlText = loadTemplateWithName("templates/annotation/annotationContentHighlightTemplate.html");
		StringBuilder contentBuilder = new StringBuilder(200);
		
		String htmlAddSpacer = "";
		// A small spacer comes first, even when there are no highlights.
		htmlAddSpacer = addSpacerAboveElement(/* html */htmlAddSpacer, "small");
		contentBuilder.append(htmlAddSpacer);
		for (ILPNote highLight : highlights) {
			String content = htmlText;
			content = rfo("${notePk}", highLight.getPk() +"", content);
			// The highlight colour goes in as an RGBA string from uiColor; the text is escaped.
			content = rfo("${color}", highLight.uiColor().asRGBAString(), content);
			content = rfo("${highlightedText}", StringEscapeUtils.escapeHtml4(highLight.getText()), content);

			contentBuilder.append(content);
		}
		return replaceOrReturn(structureHtml, "${content}", contentBuilder.toString());
	}
	
	private String fillContentEditableFields(String structureHtml, List<ILPNote> editableFields) {
		String htmlText = loadTemplateWithName("templates/annotation/annotationContentEditableFieldTemplate.html");
		StringBuilder contentBuilder = new StringBuilder(200);
		
		String htmlAddSpacer = "";
		htmlAddSpacer = addSpacerAboveElement(/* html */htmlAddSpacer, "small");
		contentBuilder.append(htmlAddSpacer);
		
		for (ILPNote editableField : editableFields) {
			// && binds tighter than ||, so a field is skipped if its content type is the editable
			// checkbox type, or if its key contains "editableCheckbox" whatever its type.
			if(editableField.getContentType() != null && editableField.getContentType().equals(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_CHECKBOX) 
					|| editableField.getKey().contains("editableCheckbox")){
				continue;
			}
			else{
				String content = htmlText;
				content = rfo("${text}", StringEscapeUtils.escapeHtml4(editableField.getText()), content);
				
				contentBuilder.append(content);
			}
		}
		return replaceOrReturn(structureHtml, "${content}", contentBuilder.toString());
	}

	private String fillNoteIndicationInfoBlock(String infoBlock, ILPNote iltAnnotation) {
		String indicationInfoBlockTemplate = loadTemplateWithName("templates/annotation/annotationNoteIndicationInfoBlockTemplate.html");
		indicationInfoBlockTemplate = rfol("annotation.label.lastUpdate", indicationInfoBlockTemplate);
		indicationInfoBlockTemplate = rfol("annotation.label.createdOn", indicationInfoBlockTemplate);
		// Missing dates show "-"; otherwise ConverterUtil formats them. The two labels are
		// localized through rfol first.
		String lastUpdate = iltAnnotation.getLastUpdate() != null ? ConverterUtil
				.formatDateYearOrDDMMYYYY(iltAnnotation.getLastUpdate().toDate()) : "-";
		indicationInfoBlockTemplate = rfo("${lastUpdate}", lastUpdate, indicationInfoBlockTemplate);
		indicationInfoBlockTemplate = rfo("${createdOn}",
				iltAnnotation.getDate() != null ? ConverterUtil.formatDateYearOrDDMMYYYY(iltAnnotation.getDate().toDate()) : "-",
				indicationInfoBlockTemplate);
		return replaceOrReturn(infoBlock, "${indicationInfoBlock}", indicationInfoBlockTemplate);
	}

	private String fillNoteSharingInfoBlock(String infoBlock, SharingModel sharingModel) {
		// When sharing is not allowed, the input string comes back unchanged, so the info block
		// adds nothing.
		if(!ILPBookRegistry.instance().isAllowedToShare()){
			return infoBlock;
		}
		
		String sharingInfoSharingTemplate = loadTemplateWithName("templates/annotation/annotationNoteSharingInfoBlockTemplate.html");
		sharingInfoSharingTemplate = rfol("annotation.label.sharedWith", sharingInfoSharingTemplate);
		
		// The set keeps each transaction once even if several sharings point to it. HashSet order
		// is unspecified, so the listed names can change order between calls.
		Set<ILPSharingTransaction> transactions = new HashSet<>();
		for (ILPSharing sharing : sharingModel.getSharings()) {
			transactions.add(sharing.getSharingTransaction());
		}
		
		StringBuffer sharedWithText =  new StringBuffer();
		
		for (ILPSharingTransaction transaction : transactions) {
			sharedWithText.append("<dd>");
			// Each display name is escaped and wrapped in a dd element.
			sharedWithText.append(StringEscapeUtils.escapeHtml4(transaction.displayName()));
			sharedWithText.append("</dd>");
		}
		
		sharingInfoSharingTemplate = rfo("${sharedWith}", sharedWithText.toString(), sharingInfoSharingTemplate);
		return replaceOrReturn(infoBlock, "${sharingInfoBlock}", sharingInfoSharingTemplate);
	}

	private String fillContentSharedAnnotationHeader(String html, ILPNote iltAnnotation) {
		// Own notes return unchanged, so this step can be called on every note page.
		if (!iltAnnotation.isReceived()) {
			return html;
		}
		
		String sharedHeaderTemplate = loadTemplateWithName("templates/annotation/annotationSharedHeader.html");
		ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
		ILPSharingTransaction iltSharingTransaction = null;
		ILPGroup group = null;
		
		// stops at the first transaction owned by someone other than the current user
		for (ILPSharing sharing : iltAnnotation.getSharings()) {
			ILPSharingTransaction sharingTransaction = sharing.getSharingTransaction();
			if(sharingTransaction == null) {
				logger.warn("Sharing " + sharing + " does not contain a transaction");
				continue;
			}
			iltSharingTransaction = sharingTransaction;
			
			ILPUser transactionOwner = iltSharingTransaction.getOwner();
			if(transactionOwner == null) {
				logger.warn("Transaction " + iltSharingTransaction + " does not contain a owner");
				continue;
			}
			
			if (!transactionOwner.equals(currentUser)) {
				break;
			}
		}

		// No usable transaction (no sharings, or only ones without a transaction) leaves the HTML
		// unchanged.
		if (iltSharingTransaction == null) {
			return html;
		}

		// Only the first group is used. With a group the title reads "<group label>: <name>,
		// <dossier label>: <title>", otherwise just "<dossier label>: <title>", with names
		// escaped.
		if(iltSharingTransaction.getGroups().size() > 0) {
			group = iltSharingTransaction.getGroups().get(0);
		}
		
		String sharedWithTitle = group != null
				? LocalizedString.getInstance().lookup("label.sharing.group.genitiv") + ": "
						+ StringEscapeUtils.escapeHtml4(group.getName()) + ", "
						+ LocalizedString.getInstance().lookup("label.sharing.dossier")
						+ ": " + StringEscapeUtils.escapeHtml4(iltSharingTransaction.getTitle())
				: LocalizedString.getInstance().lookup("label.sharing.dossier") + ": "
						+ StringEscapeUtils.escapeHtml4(iltSharingTransaction.getTitle());
	
		ILPUser transactionOwner = iltSharingTransaction.getOwner();
		sharedHeaderTemplate = sharedHeaderTemplate.replace("${sharing.label.sentFrom}",
				LocalizedString.getInstance().lookup("sharing.label.sentFrom"));
		sharedHeaderTemplate = sharedHeaderTemplate.replace("${receivedFrom}", sharedWithTitle);
		sharedHeaderTemplate = sharedHeaderTemplate.replace("${userFullName}", StringEscapeUtils.escapeHtml4(transactionOwner.getFullNameSharing()));
		
		// German is the fallback only if reading the default locale throws; otherwise the default
		// locale sets the weekday and month names in the date.
		Locale defaultLocal = Locale.GERMAN;
		try {
			defaultLocal = Locale.getDefault();
		}
		catch (Exception e) {
			logger.warn("Could not set Locale, reason: " + e);
		}
		
		sharedHeaderTemplate = sharedHeaderTemplate.replace("${transaction.date}", iltSharingTransaction.getCreationDate()
				.toString("EEE, dd MMM. yyyy - HH:mm", defaultLocal));
	
		// A null avatar becomes an empty string so the placeholder is still filled.
		String userAvatar = transactionOwner.getAvatar();
		userAvatar = (userAvatar == null) ? "" : userAvatar;
		sharedHeaderTemplate = sharedHeaderTemplate.replace("${avatarColor}", userAvatar);
		sharedHeaderTemplate = sharedHeaderTemplate.replace("${userInitials}", StringEscapeUtils.escapeHtml4(transactionOwner.userInitials()));
		// String.replace is used above, so every placeholder in the header template is filled, not
		// just the first.
		return replaceOrReturn(html, "${sharedAnnotationHeader}", sharedHeaderTemplate);
	}

	/**
	 * Puts a command link (for example "pickFile?note=42") and its icon class into the
	 * ${additionalCommands} placeholder of the given HTML.
	 */
	private String fillAdditionalCommands(String html, final String command, final String iconName) {
		String additionalCommandHTML = loadTemplateWithName("templates/annotation/annotationAdditionalCommandTemplate.html");
		additionalCommandHTML = rfo("${directCommand}", command, additionalCommandHTML);
		additionalCommandHTML = rfo("${iconCss}", iconName, additionalCommandHTML);
		return replaceOrReturn(html, "${additionalCommands}", additionalCommandHTML);
	}

	/**
	 * Builds the localized goto button for the key and puts it into ${gotoButton} of the given
	 * text. Given an empty string, it acts as the start of a button list.
	 */
	private String fillGotoAnnotationButton(String htmlText, int notePk) {
		String gotoButtons = loadTemplateWithName("templates/annotation/annotationGotoAnnotationButtonTemplate.html");
		gotoButtons = raol("annotation.label.showInContent", gotoButtons);
		gotoButtons = rfo("${pk}", notePk + "", gotoButtons);
		return replaceOrReturn(htmlText, "${gotoButton}", gotoButtons);
	}
	
	/**
	 * Same pattern as the goto button, with its own template and label, placed at
	 * ${openExternallyButton}.
	 */
	private String fillOpenExternallyAnnotationButton(String htmlText, int notePk) {
		String openExternallyButton = loadTemplateWithName("templates/annotation/annotationOpenExternallyAnnotationButtonTemplate.html");
		openExternallyButton = raol("annotation.label.openExternally", openExternallyButton);
		openExternallyButton = rfo("${pk}", notePk + "", openExternallyButton);
		return replaceOrReturn(htmlText, "${openExternallyButton}", openExternallyButton);
	}

	public String getAnnotationLinkListWithNotes(LinkedHashMap<ILPIssueDef, LinkedList<ILPNote>> sortedMap, final ILPNote.NoteType annoTypeLinkContext) {
		String structureHtml = getStructureHtml();
		// A null or empty map leaves ${content} unfilled, and the structure template is finalized
		// as it is.
		if (sortedMap != null && !sortedMap.isEmpty()) {
			structureHtml = fillLinkListHtml(structureHtml, sortedMap, annoTypeLinkContext);
		}
		return finalizeHtml(structureHtml);
	}

	private String fillLinkListHtml(String htmlText, LinkedHashMap<ILPIssueDef, LinkedList<ILPNote>> sortedMap, final ILPNote.NoteType annoTypeLinkContext) {
		StringBuilder linkListBuilder = new StringBuilder();
		linkListBuilder.append("<div with='100%' style='display: flex; flex-wrap: nowrap; flex-direction: column;'>");
		// Issues come out in the map's insertion order. Each gets a heading, then either its notes
		// or a localized "no annotation" message naming the note type of the context.
		for (Map.Entry<ILPIssueDef, LinkedList<ILPNote>> entry : sortedMap.entrySet()) {
			linkListBuilder
					.append(String.format("<h2 style='font-size: 1.4em; padding-bottom: .7em; padding-top:.9em;'>%s</h2>", entry.getKey().getTitle()));
			LinkedList<ILPNote> annotationList = entry.getValue();
			if (CollectionUtils.isEmpty(annotationList)) {
				linkListBuilder.append(
						String.format("<p>%s</p>", nls("label.no.annotation.in.issue", nls(ILPNote.localizedNoteType(annoTypeLinkContext.getCode())))));
			} else {
				linkListBuilder.append(listEntryWithNotes(annotationList));
			}
		}
		linkListBuilder.append("</div>");
		return replaceOrReturn(htmlText, "${content}", linkListBuilder.toString());
	}

	/**
	 * Notes are grouped by parent topic or exercise, compared only with the previous note, so one
	 * parent appearing in two separate runs gives two entries. Each new parent appends a linked
	 * entry with an ${itemDetails} placeholder, which is filled when the next parent starts or
	 * after the loop.
	 */
	private String listEntryWithNotes(LinkedList<ILPNote> annotationList) {
		int countImageAnnotations = 0;
		StringBuilder annotationListBuilder = new StringBuilder();
		ILPTopic currentTopic = null;
		ILPExercise currentExercise = null;
		String fullContent = "";
		for (ILPNote anno : annotationList) {
			try {
				String title;
				boolean sameParent;
				// A topic takes precedence over an exercise. The exercise branch clears
				// currentTopic so that the entry link uses the exercise model.
				if (anno.getTopic() != null) {
					sameParent = anno.getTopic().equals(currentTopic);
					currentTopic = anno.getTopic();
					title = currentTopic.getTitle();
				} else if (anno.getExercise() != null) {
					sameParent = anno.getExercise().equals(currentExercise);
					currentExercise = anno.getExercise();
					currentTopic = null;
					title = currentExercise.getTitle();
				} else {
					logger.warn("Note has no corresponding topic / exercise. Skipped note: " + anno);
					continue;
				}
				// a new topic / exercise starts: close the details of the previous entry and add a new entry
				if (!sameParent) {
					// Sidenote and highlight lines go in when there are any, and the image count
					// is then reset without being shown. The count line "(n) <type>" appears only
					// for a group with image annotations alone.
					if (annotationListBuilder.length() != 0) {
						fullContent = rfo("${itemDetails}", annotationListBuilder.toString(), fullContent);
						annotationListBuilder = new StringBuilder();
						countImageAnnotations = 0;
					} else if (countImageAnnotations != 0) {
						String annoTypeCount = "<p style='margin-bottom: 0.8em;'><span style='line-height: 1.5em;'>(${noteCount}) ${noteType}</span></p>";
						annoTypeCount = rfo("${noteCount}", String.valueOf(countImageAnnotations), annoTypeCount);
						annoTypeCount = rfo("${noteType}", nls(ILPNote.localizedNoteType(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode())), annoTypeCount);
						fullContent = rfo("${itemDetails}", annoTypeCount, fullContent);
						countImageAnnotations = 0;
					}
					// The arrow link passes model, key and matchingWord. Model and key are filled
					// just below from whichever parent is current.
					String modelEntry = "<div style='border-bottom: 1px solid gainsboro;'>" + "<div style='display: flex;justify-content: space-between;"
							+ "align-items: center;'>" + "<div>${modelTitle}</div>"
							+ "<div style='font-size: 2em;'><a href='navigateToModel?model=${model}&pk=${pk}&matchingWord=${matchingWord}'>&#8250;</a></div>"
							+ "</div>" + "${itemDetails}" + "</div>";
					modelEntry = rfo("${modelTitle}", title, modelEntry);
					if (currentTopic != null) {
						modelEntry = rfo("${model}", "topic", modelEntry);
						modelEntry = rfo("${pk}", String.valueOf(currentTopic.getPk()), modelEntry);
					} else if (currentExercise != null) {
						modelEntry = rfo("${model}", "exercise", modelEntry);
						modelEntry = rfo("${pk}", String.valueOf(currentExercise.getPk()), modelEntry);
					}
					fullContent += modelEntry;
				}
				if (anno.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
					String annoTitle = StringEscapeUtils.escapeHtml4(anno.getTitle());
					// The icon name joins the content type's short name and the colour index, for
					// example "sidenote_<short>_3.svg" for colour index 3.
					String imgName = String.format("sidenote_%s_%d.svg", anno.getContentTypeEnum().getShortName(), anno.getColorIndex());
					// The escaped title is checked, so an empty or null title gets a fixed
					// placeholder text instead.
					if (StringUtils.isEmpty(annoTitle)) {
						annoTitle = "&lt;&lt;Kein Titel&gt;&gt;";
					}
					String annoEntry = "<div style='display: flex;align-items: center; "
							+ "padding: 0.5em;'><img src='http://bundle/icons/annotation/${imageName}' "
							+ "style='max-height: 1.5em;min-width:10%;margin-right:1em;'/>" + "<div>${itemDetail}</div></div>";
					annoEntry = rfo("${itemDetail}", annoTitle, annoEntry);
					annoEntry = rfo("${imageName}", imgName, annoEntry);
					annotationListBuilder.append(annoEntry);
				} else if (anno.getNoteType() == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT) {
					String elementColor = anno.uiColor().asRGBAString();
					String annoEntryBeginning = "<p style='margin-bottom: 0.8em;'><span style='background-color:${color}; line-height:1.5em'>${noteText}</span></p>";
					annoEntryBeginning = rfo("${color}", elementColor, annoEntryBeginning);
					annoEntryBeginning = rfo("${noteText}", StringEscapeUtils.escapeHtml4(anno.getText()), annoEntryBeginning);
					annotationListBuilder.append(annoEntryBeginning);
				} else if (anno.getNoteType() == ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE) {
					// Image annotations add no line of their own; they only add to the count for
					// the current group.
					countImageAnnotations++;
				}
			} catch (Exception e) {
				// A failing note is logged and skipped, but any changes it already made to the
				// current parent or the builders stay.
				logger.error("Could not create note list item", e);
			}
		}
		// After the loop, the last group is filled using the same rule as at a parent change.
		if (annotationListBuilder.length() != 0) {
			fullContent = rfo("${itemDetails}", annotationListBuilder.toString(), fullContent);
		} else if (countImageAnnotations != 0) {
			String annoTypeCount = "<p style='margin-bottom: 0.8em;'><span style='line-height: 1.5em;'>(${noteCount}) ${noteType}</span></p>";
			annoTypeCount = rfo("${noteCount}", String.valueOf(countImageAnnotations), annoTypeCount);
			annoTypeCount = rfo("${noteType}", nls(ILPNote.localizedNoteType(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode())), annoTypeCount);
			fullContent = rfo("${itemDetails}", annoTypeCount, fullContent);
		}
		return fullContent;
	}

	private String replaceStatePlaceholders(String htmlTemplate, ILPNote iltAnnotation) {
		// Pinned and transparent flags come from the note's presentation style JSON; checked comes
		// from the note itself.
		ILPAnnotationPresentationStyle presentationStyle = new ILPAnnotationPresentationStyle(
				iltAnnotation.getPresentationStyleJsonObject());
		boolean isSharedAnnotation = iltAnnotation.isReceived();
		boolean hasApplicationFeatureAccess = ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES);
		boolean hasSharingFeatureAccess = ILPBookRegistry.instance().isAllowedToShare();
		
		htmlTemplate = htmlTemplate.replace("${noteContentTypeCss}", iltAnnotation.getContentTypeEnum().getCssClass());

		// Each toggle gets a CSS state ("pressed" when on, "active" when off) and a "true"/"false"
		// value.
		htmlTemplate = htmlTemplate.replace("${pinnedStateCss}", presentationStyle.isPinned() ? "pressed" : "active");
		htmlTemplate = htmlTemplate.replace("${pinnedStateValue}", presentationStyle.isPinned() ? "true" : "false");

		htmlTemplate = htmlTemplate.replace("${checkedStateCss}", iltAnnotation.isChecked() ? "pressed" : "active");
		htmlTemplate = htmlTemplate.replace("${checkedStateValue}", iltAnnotation.isChecked() ? "true" : "false");

		htmlTemplate = htmlTemplate.replace("${transparentStateCss}", !presentationStyle.isTransparent() ? "active" : "pressed");
		htmlTemplate = htmlTemplate.replace("${transparentStateValue}", presentationStyle.isTransparent() ? "true" : "false");

		// Received notes hide the colour selector and get a title that cannot be edited. Extended
		// note features and sharing hide without the feature right, and the close icon shows only
		// on Android.
		htmlTemplate = htmlTemplate.replace("${hideColorSelector}", isSharedAnnotation ? "gHidden" : "");
		htmlTemplate = htmlTemplate.replace("${hideFeatureExtendedNotes}", hasApplicationFeatureAccess ? "" : "gHidden");
		htmlTemplate = htmlTemplate.replace("${hideFeatureSharing}", hasSharingFeatureAccess ? "" : "gHidden");
		htmlTemplate = htmlTemplate.replace("${hideCloseIcon}",
				SystemHelper.isAndroidSystem() ? "" : "gHidden");
		
		htmlTemplate = htmlTemplate.replace("${titleContentEditable}", isSharedAnnotation ? "false" : "true");

		// Autocorrect is always set to off.
		htmlTemplate = htmlTemplate.replace("${autocorrect}", "off");
		return htmlTemplate;
	}

	private String replaceColorPlaceholders(String htmlTemplate, ILPNote iltAnnotation) {
		// Sets the colour's CSS class and its numeric code as text.
		ILPNote.AnnotationColor annotationColor = iltAnnotation.getAnnotationColor();
		htmlTemplate = htmlTemplate.replace("${noteColorCss}", annotationColor.getCssClass());
		htmlTemplate = htmlTemplate.replace("${noteColorCode}", annotationColor.getCode() + "");
		return htmlTemplate;
	}
	
	/**
	 * Colour first, then state. Both use String.replace, so every occurrence in the given text is
	 * filled, whichever template it came from.
	 */
	private String generalNoteReplacements(String htmlText, ILPNote iltAnnotation) {
		htmlText = replaceColorPlaceholders(htmlText, iltAnnotation);
		htmlText = replaceStatePlaceholders(htmlText, iltAnnotation);
		return htmlText;
	}

}
