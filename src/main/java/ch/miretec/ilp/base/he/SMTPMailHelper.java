/*
 * Sends HTML mail over SMTP with Apache Commons Email, using the server, port, credentials and
 * sender fixed at construction. Each overload that sends funnels into sendHtmlMail, which builds
 * the message with createMail, adds attachments, sets debug output and sends it. Any failure there
 * is logged and rethrown as SendMailException. The single-recipient overloads wrap the address
 * into a one-element array with no cc and no attachment. Both sendMail_subject variants refuse
 * with UnsupportedOperationException.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class SMTPMailHelper extends AbstractMailHelper {
    private static ILogger logger = ILPLogManager.getLogger(SMTPMailHelper.class);

    private String mailserver;
    private int port;
    private String username;
    private String password;
    private String sender;
    /**
     * Instance-wide debug switch. The path overload ORs it with the caller's flag, while the
     * attachments overload uses it alone.
     */
    private boolean debug = false;

    public SMTPMailHelper(final String mailserver, final int port, final String username, final String password, final String sender) {
        this.mailserver = mailserver;
        this.port = port;
        this.username = username;
        this.password = password;
        this.sender = sender;
    }

    /**
     * A path becomes a single attachment with an empty name, and null gives an empty array. Debug
     * is showDebugOutput || debug, so false with the field set to true still turns it on.
     */
    @Override
    public void sendMail_subject_toRecipients_ccRecipients_attachmentPath(
            String message, String subject, String[] toRecipients,
            String[] ccRecipients, String attachmentPath, boolean showDebugOutput) throws SendMailException {
        final MailHelper.Attachment[] atts;
        // a missing path means the mail is sent without attachment
        if (attachmentPath != null) {
            final MailHelper.Attachment att = new MailHelper.Attachment("", attachmentPath);
            atts = new MailHelper.Attachment[]{att};
        } else {
            atts = new MailHelper.Attachment[0];
        }
        sendHtmlMail(message, subject, toRecipients, ccRecipients, atts, showDebugOutput || debug);
    }

    @Override
    public void sendMail_subject_toRecipients_ccRecipients_attachmentPath(
            String message, String subject, String[] toRecipients,
            String[] ccRecipients, String attachmentPath) throws SendMailException {
        // Passing false leaves the instance field as the only source of debug output.
        sendMail_subject_toRecipients_ccRecipients_attachmentPath(message, subject, toRecipients, ccRecipients, attachmentPath, false);
    }

    @Override
    public void sendMail_subject_toRecipients_ccRecipients_attachments(
            String message, String subject, String[] toRecipients,
            String[] ccRecipients, MailHelper.Attachment[] attachments) throws SendMailException {
        // The array must be non-null; a null array throws inside sendHtmlMail's try and comes back
        // as SendMailException.
        sendHtmlMail(message, subject, toRecipients, ccRecipients, attachments, debug);
    }

    private void sendHtmlMail(String message, String subject, String[] toRecipients,
            String[] ccRecipients, MailHelper.Attachment[] attachments, boolean showDebugOutput) throws SendMailException {
        try {
            final HtmlEmail email = createMail(message, subject,
                    toRecipients, ccRecipients);
            // Name and path are copied one by one into Commons Email attachments; an empty array
            // sends the mail without any.
            for (final MailHelper.Attachment attachment : attachments) {
                final EmailAttachment attch = new EmailAttachment();
                final MailHelper.Attachment a = attachment;
                attch.setName(a.getName());
                attch.setPath(a.getPath());
                email.attach(attch);
            }
            // The debug setting comes from the caller's flag or the instance field set through setDebug.
            email.setDebug(showDebugOutput);
            email.send();
        } catch (final Exception e) {
            logger.error("Could not send mail: " + e.getMessage());
            throw new SendMailException(
                    "Could not send email with subject: " + subject, e);
        }
    }

    /**
     * Builds the message but does not send it, so callers can add to it first. Both recipient
     * arrays must be non-null, and an empty cc array adds no cc.
     */
    public HtmlEmail createMail(String htmlDocument, String subject,
                                String[] toRecipients, String[] ccRecipients) throws EmailException {
        final HtmlEmail email = new HtmlEmail();
        email.setHostName(mailserver);
        email.setAuthentication(username, password);
        email.setSmtpPort(port);
        email.setFrom(sender);
        for (int i = 0; i < toRecipients.length; i++) {
            email.addTo(toRecipients[i]);
        }
        for (int i = 0; i < ccRecipients.length; i++) {
            email.addCc(ccRecipients[i]);
        }
        email.setSubject(subject);
        email.setHtmlMsg(htmlDocument);
        return email;
    }

    @Override
    public void sendMail_subject_toRecipient(String message, String subject,
                                             String toRecipient, boolean showDebugOutput) throws SendMailException {
        // The single address becomes a one-element to-list, the cc list is empty, and a null path
        // means no attachment.
        sendMail_subject_toRecipients_ccRecipients_attachmentPath(message,
                subject, new String[]{toRecipient}, new String[]{}, null, showDebugOutput);
    }

    @Override
    public void sendMail_subject_toRecipient(String message, String subject,
                                             String toRecipient) throws SendMailException {
        sendMail_subject_toRecipients_ccRecipients_attachmentPath(message,
                subject, new String[]{toRecipient}, new String[]{}, null);
    }

    @Override
    public void sendMail_subject(String message, String subject) {
        // Without a recipient there is nowhere to deliver over SMTP, so this always throws.
        throw new UnsupportedOperationException(
                "Cannot send Mail without recipient using a mail server");
    }

    @Override
    public void sendMail_subject(String message, String subject, boolean asHTML) throws SendMailException {
        // Always throws, whatever asHTML is.
        throw new UnsupportedOperationException(
                "Cannot send SMTPMail with eml yet");
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Affects only sends made afterwards, since each send reads the field at call time.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }




}
