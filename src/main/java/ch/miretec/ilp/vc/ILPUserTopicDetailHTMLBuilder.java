/*
 * Builds the HTML detail page of one user topic by filling templates. The structure template is
 * filled with the topic title and wrapped into the page, then a content template receives the
 * resource's file name, type and action hooks, and the result is finalized. The edit and share
 * controls shown depend on the simple-UI setting and on whether sharing is allowed.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

public class ILPUserTopicDetailHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    private ILPTopic topic;

    public ILPUserTopicDetailHTMLBuilder(ILPAbstractWebV2ViewController webV2VC, ILPTopic topic) {
        super(webV2VC);
        this.topic = topic;
    }

    /**
     * Order matters: the content step replaces ${content}, so it needs the structure step to have
     * left that placeholder in the page.
     */
    public String userTopicDetail() {
        String html = getStructureHtml();
        html = fillUserTopicDetailStructure(html);
        html = fillContentUserTopicDetail(html);
        return finalizeHtml(html);
    }

    private String fillUserTopicDetailStructure(String html) {
        html = rfo("${additionalGlobalContentWrapperClasses}", "nAnnotationDetail", html);
        String htmlTemplateUserTopicDetailStructureTemplate = loadTemplateWithName("templates/userTopic/userTopicDetailStructureTemplate.html");
        htmlTemplateUserTopicDetailStructureTemplate = rfo("${title}", topic.getTitle(), htmlTemplateUserTopicDetailStructureTemplate);
        html = replaceOrReturn(html, "${content}", htmlTemplateUserTopicDetailStructureTemplate);
        return html;
    }

    private String fillContentUserTopicDetail(String html) {
        String userTopicDetailTemplate = loadTemplateWithName("templates/userTopic/userTopicContent.html");
        // file name of the UserTopic's resource
        String dataString = topic.getResource().getDataString();
        // Takes the text from the last slash on, slash included: "docs/report.pdf" gives
        // "/report.pdf". With no slash, lastIndexOf gives -1 and max makes it start at 0, so
        // "report.pdf" stays as it is.
        String fileName = dataString.substring(Math.max(dataString.lastIndexOf("/"), 0), dataString.length());
        String resourceTitle = StringHelper.stringByDeletingPathExtension(fileName);
        // Suffix is the text after the last dot: "report.pdf" gives "pdf", shown as PDF. With no
        // dot, lastIndexOf gives -1 and the whole name is used.
        String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        String resourceTypeClass = ILPResource.getResourceCssClassFromSuffix(fileSuffix);
        resourceTypeClass.equals("resourceOther");
        userTopicDetailTemplate = rfo("${openDocument}", "openDocument", userTopicDetailTemplate);
        userTopicDetailTemplate = rfo("${resourceImage}", resourceTypeClass, userTopicDetailTemplate);
        userTopicDetailTemplate = rfo("${resourceTitle}", resourceTitle, userTopicDetailTemplate);
        userTopicDetailTemplate = rfo("${resourceType}", fileSuffix.toUpperCase(), userTopicDetailTemplate);

        // In simple UI the edit button gets gHidden and only the open hook is filled. Otherwise
        // the edit hook is filled as well.
        Boolean isSimpleUI = ILPSettingsHelper.instance().isSimpleUI();
        userTopicDetailTemplate = userTopicDetailTemplate.replace("${hideEditButton}", (isSimpleUI) ? "gHidden" : "");

        if (isSimpleUI) {
            userTopicDetailTemplate = rfo("${openDocumentInteraction}", "openDocumentInteraction", userTopicDetailTemplate);
        } else {
            userTopicDetailTemplate = rfo("${openDocumentInteraction}", "openDocumentInteraction", rfo("${editUserTopic}", "editUserTopic", userTopicDetailTemplate));
        }

        // Without permission, the sharing block gets gHidden and the share hook is left unfilled.
        // The delete hook is filled in every case.
        Boolean isAllowedToShare = ILPBookRegistry.instance().isAllowedToShare();
        userTopicDetailTemplate = userTopicDetailTemplate.replace("${hideFeatureSharing}", (isAllowedToShare) ? "" : "gHidden");
        if (isAllowedToShare) {
            userTopicDetailTemplate = rfo("${shareUserTopic}", "shareUserTopic", userTopicDetailTemplate);
        }
        userTopicDetailTemplate = rfo("${deleteUserTopic}", "deleteUserTopic", userTopicDetailTemplate);

        html = replaceOrReturn(html, "${content}", userTopicDetailTemplate);
        return html;
    }

    @Override
    protected String getStructureHtml() {
        // Outer page template into which the structure template is placed under ${content}.
        String userTopicDetailStructureHtml = loadTemplateWithName("templates/userTopic/userTopicStructureTemplate.html");
        return userTopicDetailStructureHtml;
    }
}
