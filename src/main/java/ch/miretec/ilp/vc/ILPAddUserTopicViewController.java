/*
 * Creates, edits and deletes user-made topics placed around a given parent topic, each backed by a
 * resource stored in the database. Page topics take their content from an HTML template file in
 * the course's topic template directory, or from a resource with that href, with ${queryParams}
 * substituted; link topics store a normalized URL. New topics get their position from the parent
 * in createChildTopic, and the add and edit methods pass the topic to storeAndSynchTopic, which
 * updates the topic and resource rows and touches the issue. fillTemplateFilenames collects the
 * template names offered for new pages, led by the localized empty-page label.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.co.ILPViewRegistry;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ILPAddUserTopicViewController {
    private static ILogger logger = ILPLogManager.getLogger(ILPAddUserTopicViewController.class);
    /**
     * Filled by fillTemplateFilenames; the first entry is the localized empty-page label, which
     * addPage treats as "no template".
     */
    private List<String> templateFilenames = new ArrayList<>();
    private ILPTopic parentTopic;

    public ILPAddUserTopicViewController(ILPTopic parentTopic) {
        this.parentTopic = parentTopic;
    }

    /**
     * Requires parentTopic to have an issue with a course; it is evaluated on each call, so a
     * template lookup on an incomplete parent fails only when templates are needed.
     */
    private String topicTemplatesDir() {
        return ILPBookSettingsHelper.instance().topicTemplatesDirForCourse(parentTopic.getIssue().getCourse());
    }

    /**
     * Returns null after a notice when the title is empty, and null after a warning when the child
     * topic cannot be created. With openIfExists, an existing topic is looked up by nodeId within
     * the course, or by title within the issue when nodeId is null, and is returned unchanged; a
     * lookup failure is logged and a new topic is created instead.
     */
    public ILPTopic addPage(String title, String templateURI, String nodeId, String queryParams, ILPTopic.TopicType type, boolean openIfExists) {

        if (title == null || title.length() == 0) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.userTopic.title.empty");
            return null;
        }

        if (openIfExists) {
            try {
                ILPTopic userTopic = null;
                if (nodeId != null)
                    userTopic = ILPCourseManager.instance().fetchTopicWithNodeId(nodeId, parentTopic.getIssue().getCourse());
                else
                    userTopic = ILPCourseManager.instance().fetchTopicWithTitle_issue(title, parentTopic.getIssue());
                if (userTopic != null)
                    return userTopic;

            } catch (Exception ex) {
                logger.error("Could not fetch topic to openIfExists", ex);
            }
        }

        ILPTopic newTopic = createChildTopic(title, type);
        if (newTopic == null) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.store.error");
            return null;
        }
        if (nodeId != null)
            newTopic.setNodeId(nodeId);

        ILPResource res = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
        res.setIssue(newTopic.getIssue());
        newTopic.setTitle(title);

        res.setMediaType("application/xhtml+xml");
        // The page starts empty and stays empty when no template or the empty-page label is
        // chosen, when neither a file nor a resource is found, or when loading fails.
        String dataString = String.format("");

        // The template name is compared with the localized label text, so changing that label
        // changes which value means "no template".
        if (StringUtils.isNotBlank(templateURI) && !templateURI.equals(LocalizedString.getInstance().lookup("label.userTopic.emptyPage"))) {
            try {
                // The file <templatesDir>/<templateURI>.html is tried first; for example, template
                // "quiz" in directory /t gives /t/quiz.html. Only when that file is absent is a
                // resource with href templateURI fetched from the parent's issue.
                String templatePath = String.format("%s/%s.html", topicTemplatesDir(), templateURI);
                File f = new File(templatePath);
                if (f.exists()) {
                    dataString = FileHelper.contentsOfFile(f);
                } else {
                    ILPResource templateResource = ILPCourseManager.instance().fetchResourceIncrementallyWithHRef_issue(templateURI, this.parentTopic.getIssue());
                    if (templateResource != null) {
                        dataString = templateResource.getDataString();
                    } else {
                        logger.warn("Could not load templateResource from path: " + templatePath);
                    }
                }
            } catch (IOException e) {
                logger.error("Could not load templateFile from templates dir: " + templateURI, e);
            } catch (PersistenceException e) {
                logger.error("Could not load templateFile from database: " + templateURI, e);
            }

        }
        // queryParams must not be null, because String.replace throws NullPointerException for a
        // null replacement; every ${queryParams} occurrence is replaced literally.
        res.setDataString(dataString.replace("${queryParams}", queryParams));

        // If creating the resource row fails, the error is only logged and the topic is still
        // stored and returned, without a resource attached.
        try {
            ILPPersistenceManager.instance().getResourceDao().create(res);
            newTopic.setResource(res);
        } catch (SQLException ex) {
            logger.error("Could not store resource: " + res, ex);
        }
        storeAndSynchTopic(newTopic);
        return newTopic;
    }

    /**
     * Expects the topic to already have a resource; the media type is reset to XHTML on every
     * edit, and an empty title leaves the topic unchanged.
     */
    public void editPage(String title, ILPTopic topic) {

        if (title == null || title.length() == 0) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.userTopic.title.empty");
            return;
        }

        topic.setTitle(title);
        topic.getResource().setMediaType("application/xhtml+xml");

        storeAndSynchTopic(topic);
    }

    /**
     * Non-user topics are left untouched. Links, local store items and the resource row are
     * removed first, and each note is marked deleted. Any exception is logged and shown as an
     * internal-error warning.
     */
    public void deletePage(ILPTopic topic) {
        try {
            if (!topic.isUserTopic()) {
                return;
            }
            ILPCourseManager.instance().deleteAllLinksOfTopic(topic);
            ILPCourseManager.instance().deleteAllLocalStoreItemsOfTopic(topic);
            ILPPersistenceManager.instance().getResourceDao().delete(topic.getResource());
            ForeignCollection<ILPNote> notes = topic.getNotes();
            if (notes != null && notes.size() > 0) {
                Iterator<ILPNote> noteIt = topic.getNotes().iterator();
                while (noteIt.hasNext()) {
                    ILPNote note = noteIt.next();
                    ILPCourseManager.instance().makeNoteDeleted(note);
                }
            }
            // A topic with a lastUpdate is kept as a row flagged deleted, with a fresh timestamp
            // and no resource, and its issue is touched; a topic without a lastUpdate is deleted
            // outright.
            if(topic.getLastUpdate() != null) {
                topic.setLastUpdate(new Date());
                topic.setTopicDeleted(true);
                topic.setResource(null);
                ILPCourseManager.instance().touchIssue(topic.getIssue());
                ILPPersistenceManager.instance().getTopicDao().update(topic);
                logger.info("Set deleted flag on userTopic:" + topic);
            } else {
                ILPPersistenceManager.instance().getTopicDao().delete(topic);
            }
        } catch (Exception ex) {
            logger.error("Could not delete user topic: " + (topic != null ? topic.getTitle() : null), ex);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
            return;
        }
    }

    /**
     * Returns null after a notice for an empty title or URL, or after an internal-error warning on
     * any exception. The URL is encoded before its prefix is fixed.
     */
    public ILPTopic addURLPage(String title, String url) {
        ILPTopic newTopic = null;
        try {
            if (title == null || title.length() == 0) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.userTopic.title.empty");
                return null;
            }
            if (url == null || url.length() == 0) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.userTopic.url.empty");
                return null;
            }
            ILPResource res = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
            url = ILPBookTypes.encodeUserDataURLString(url);
            newTopic = createChildTopic(title, ILPTopic.TopicType.TOPIC_TYPE_LINK);
            url = fixUrlPrefix(url);
            if (!url.startsWith("http") && !url.startsWith("https") && !StringHelper.isAnyApplicationUrlScheme(url)) {
                File file = FileHelper.convertToLocalFile(url);
                url = ILPViewRegistry.instance().getViewMediator().copyResourceToUserData(file.getAbsolutePath(), newTopic.getIssue(), res, false);
            }
            res.setIssue(newTopic.getIssue());
            res.setHref(url);
            res.setDataString(url);

            if (res.getResourceLocation() == null) {
                ILPResourceManager.instance().configureResource(res);
            }
            ILPPersistenceManager.instance().getResourceDao().create(res);
            newTopic.setResource(res);
            storeAndSynchTopic(newTopic);
        } catch (Exception ex) {
            logger.error("Could not add URL page with url: " + url, ex);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
            return null;
        }
        logger.info("Successfully added userTopic: " + newTopic);
        return newTopic;
    }

    /**
     * Uses the same validation as addURLPage, but exceptions are only logged. For a file:/ URL the
     * user is asked about uploading to the cloud and the edit then continues whatever askCode
     * does; only the title and href are changed.
     */
    public void editURLPage(String title, String url, ILPTopic topic) {

        try {
            if (title == null || title.length() == 0) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.userTopic.title.empty");
                return;
            }
            if (url == null || url.length() == 0) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.userTopic.url.empty");
                return;
            }
            url = ILPBookTypes.encodeUserDataURLString(url);
            if (url.startsWith("file:/")) {
                ILPBaseRegistry.instance().getViewHelper().askCode("question.uploadFileToCloud");
            }
            url = fixUrlPrefix(url);
            topic.setTitle(title);
            topic.getResource().setHref(url);
            storeAndSynchTopic(topic);
        } catch (Exception ex) {
            logger.error("Could not edit URL page with url: " + url, ex);
        }
    }

    private String fixUrlPrefix(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:/") && !url.startsWith("userData://")) {
            if (!StringHelper.isAnyApplicationUrlScheme(url) && !url.startsWith("/storage/")) {
                url = "https://" + url;
            }
        }

        if (url.startsWith("file:/") && !url.startsWith("file://")) {
            url = url.replace("file:/", "file:///");
        }
        if (url.startsWith("file:/") && !url.startsWith("file:///")) {
            url = url.replace("file:/", "file:///");
        }

        return url;
    }

    /**
     * Uses update rather than create, so the topic and its resource must already be stored. A SQL
     * failure shows a warning but the issue is still touched, and a failure to touch the issue is
     * only logged.
     */
    private void storeAndSynchTopic(ILPTopic topic) {
        try {
            ILPPersistenceManager.instance().getTopicDao().update(topic);
            ILPPersistenceManager.instance().getResourceDao().update(topic.getResource());
        } catch (SQLException ex) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.store.error");
        }
        try {
            ILPCourseManager.instance().touchIssue(topic.getIssue());
        } catch (PersistenceException e) {
            logger.warn("Could not touch issue: " + topic.getIssue() + " because of: " + e);
        }
    }

    /**
     * The new topic copies the parent's order. If the parent has children, the new topic goes one
     * level deeper with the parent as its parent; otherwise it becomes a sibling at the parent's
     * level under the parent's parent. Returns null after logging if any step from counting to
     * storing fails.
     */
    private ILPTopic createChildTopic(String title, ILPTopic.TopicType type) {

        ILPCourseManager courseManager = ILPCourseManager.instance();
        ILPTopic newTopic = new ILPTopic();
        newTopic.setTitle(title);
        newTopic.setUserTopic(true);
        newTopic.setReference(SystemHelper.createUUID());
        boolean hasChild = parentTopic.getChildren() != null && parentTopic.getChildren().size() > 0;
        newTopic.setOrder(parentTopic.getOrder()); // copy always as initial order
        newTopic.setType(type.getCode());
        try {
            // The offset halves for each topic already at the parent's order in the issue:
            // 1073741823 / 2^n, so n=0 gives 1073741823, n=1 gives 536870911 (the cast truncates
            // 536870911.5), n=3 gives 134217727, and from n=30 the offset is 0. It is added to the
            // parent's sub-order, or to 0 when that is null.
            int newSubOrderValue = (int) (1073741823 / (Math.pow(2, courseManager.countTopicsWithOrder_issue(parentTopic.getOrder(), parentTopic.getIssue()))));
            newTopic.setSubOrder((parentTopic.getSubOrder() != null ? parentTopic.getSubOrder() : 0) + newSubOrderValue);
            newTopic.setLevel(hasChild ? (parentTopic.getLevel() + 1) : parentTopic.getLevel());
            newTopic.setLastUpdate(new Date());
            newTopic.setIssue(parentTopic.getIssue());
            newTopic.setParent(hasChild ? parentTopic : parentTopic.getParent());
            newTopic.setTopicDefinition(parentTopic.getTopicDefinition());
            ILPPersistenceManager.instance().getTopicDao().create(newTopic);

            courseManager.touchIssue(newTopic.getIssue());

        } catch (Exception ex) {
            logger.error("Could not create child topic: " + ex.getMessage());
            return null;
        }

        return newTopic;

    }

    /**
     * Does nothing without a parent issue. If the directory cannot be listed, listFiles returns
     * null and the previous names are kept; otherwise the list is rebuilt as the empty-page label
     * followed by each .html name without its extension, in the unspecified order listFiles gives.
     */
    public void fillTemplateFilenames() {
        if (parentTopic == null || parentTopic.getIssue() == null) {
            return;
        }
        File folder = new File(topicTemplatesDir());
        File[] files = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".html");
            }
        });
        if (files != null) {
            templateFilenames.clear();
            templateFilenames.add(LocalizedString.getInstance().lookup("label.userTopic.emptyPage"));
            for (File file : files) {
                String tmpName = file.getName().replace(".html", "");
                templateFilenames.add(tmpName);
            }
        }
    }

    public List<String> getTemplateFilenames() {
        return templateFilenames;
    }

    /**
     * Keeps the caller's list object itself, so a later fillTemplateFilenames clears and refills
     * that list.
     */
    public void setTemplateFilenames(List<String> templateFilenames) {
        this.templateFilenames = templateFilenames;
    }

}
