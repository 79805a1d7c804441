package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.OTRSConnector;
import ch.miretec.ilp.book.he.OTRSTicket;
import ch.miretec.ilp.book.mo.ILPMandant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Holds the input of the problem report dialog and posts it as an OTRS ticket, with the zipped logs
 * attached. The input is kept across dialogs until resetFields (logout, profile change).
 */
public class OTRSSendTicketViewController {

	private static ILogger logger = ILPLogManager.getLogger(OTRSSendTicketViewController.class);

	private static String ticketUrl;
	private static String ticketCredentials;

	private static String name;
	private static String email;
	private static String description;
	private static int selectedProblemTypeIndex = 0;
	private static int selectedMandantIndex = -1;

	/**
	 * Set from the application settings: the URL the ticket form is posted to and its credentials.
	 */
	public static void configureTicketServer(String url, String credentials) {
		ticketUrl = url;
		ticketCredentials = credentials;
	}

	public static void resetFields() {
		name = null;
		email = null;
		description = null;
		selectedProblemTypeIndex = 0;
		selectedMandantIndex = -1;
	}

	private List<ILPMandant> availableMandants() {
		if (!ILPProfileManager.instance().hasProfileWithEnvironment())
			return new ArrayList<ILPMandant>();
		return ILPProfileManager.instance().getCurrentProfile().getEnvironment().getMandants();
	}

	public String[] availableMandantNames() {
		List<ILPMandant> mandants = availableMandants();
		String[] names = new String[mandants.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = mandants.get(i).getName();
		return names;
	}

	/**
	 * The last chosen mandant, else the mandant of the current profile, else the first one.
	 */
	public int getSelectedMandantIndex() {
		List<ILPMandant> mandants = availableMandants();
		if (selectedMandantIndex >= 0 && selectedMandantIndex < mandants.size())
			return selectedMandantIndex;
		ILPProfile profile = ILPProfileManager.instance().getCurrentProfile();
		String currentId = profile == null ? null : profile.currentMandantId();
		for (int i = 0; i < mandants.size(); i++) {
			if (mandants.get(i).getMandantIdentifier().equals(currentId))
				return i;
		}
		return 0;
	}

	public void setSelectedMandantIndex(int index) {
		selectedMandantIndex = index;
	}

	public void setSelectedProblemTypeIndex(int index) {
		selectedProblemTypeIndex = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * The e-mail entered last, else the current user's, else the profile's contact e-mail.
	 */
	public String getEmail() {
		if (email != null)
			return email;
		if (ILPBookRegistry.instance().getCurrentUser() != null && ILPBookRegistry.instance().getCurrentUser().getEmail() != null)
			return ILPBookRegistry.instance().getCurrentUser().getEmail();
		ILPProfile profile = ILPProfileManager.instance().getCurrentProfile();
		return profile == null || profile.getContactEmail() == null ? "" : profile.getContactEmail();
	}

	public void setEmail(String value) {
		email = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	/**
	 * False while the text is empty or still one of the problem types' help texts.
	 */
	public boolean hasDescriptionTextBeenModified(String text) {
		if (text == null || text.trim().length() == 0)
			return false;
		for (OTRSTicket.ProblemType type : OTRSTicket.ProblemType.problemTypes()) {
			String helpText = LocalizedString.getInstance().lookup("ticket.problemType." + type.name() + ".helptext");
			if (text.trim().equals(helpText == null ? null : helpText.trim()))
				return false;
		}
		return true;
	}

	/**
	 * Posts the ticket; returns the status of OTRSConnector.sendTicketViaHttpClient (1 sent, 4 refused, 0 failed).
	 */
	public int doPostOTRSTicket() {
		if (ticketUrl == null) {
			logger.error("No ticket server configured");
			return 0;
		}
		List<OTRSTicket.ProblemType> types = OTRSTicket.ProblemType.problemTypes();
		OTRSTicket.ProblemType type = types.get(selectedProblemTypeIndex >= 0 && selectedProblemTypeIndex < types.size() ? selectedProblemTypeIndex : 0);
		List<ILPMandant> mandants = availableMandants();
		int mandantIndex = getSelectedMandantIndex();
		String mandant = mandantIndex < mandants.size() ? mandants.get(mandantIndex).getMandantIdentifier() : "";
		String title = LocalizedString.getInstance().lookup("ticket.problemType." + type.name());

		OTRSTicket ticket = new OTRSTicket(getEmail(), name, title, description, type, mandant);
		try {
			File zipFile = new File(SystemHelper.tmpDirectory(), "logs.zip");
			FileHelper.zipFiles(FileUtils.listFiles(ILPBaseTypes.getGlobalLogsFolder(), null, false), zipFile);
			ticket.addAttachment(zipFile);
		} catch (Exception e) {
			logger.warn("Could not attach logs to ticket: " + e);
		}
		return new OTRSConnector(ticketUrl, ticketCredentials).sendTicketViaHttpClient(ticket);
	}
}
