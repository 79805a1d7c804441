/*
 * Describes a message box for a web view: a title, a text, a state giving its kind, a target
 * naming where it shows, a closeable flag and a list of commands. The two nested enums map short
 * string codes to constants and back, and fall back to a default on an unknown code. Every
 * convenience constructor chains into the five-argument one, so title and text set at construction
 * pass through StringHelper, while the setters store values as given. The nested handler interface
 * lists what a view controller offers: showing messages at once, or collecting prepared ones to
 * show later.
 */
package ch.miretec.ilp.vc.webv2;

import ch.miretec.ilp.base.he.StringHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILPWebV2BoxMessage
{
	/**
	 * Kind of a box; each constant carries the short code used for it in string form.
	 */
	public enum WebV2BoxMessageState
	{
		WEBV2_BOX_MESSAGE_STATE_SUCCESS("success"),
		WEBV2_BOX_MESSAGE_STATE_WARN("warn"),
		WEBV2_BOX_MESSAGE_STATE_ERROR("error"),
		WEBV2_BOX_MESSAGE_STATE_INFO("info");
		
		/**
		 * Filled once by the static block below from every constant, keyed by code, so get is a
		 * map lookup rather than a scan over the values.
		 */
		private static final Map<String, WebV2BoxMessageState> lookup = new HashMap<String, WebV2BoxMessageState>();
		static
		{
			for (WebV2BoxMessageState state : EnumSet.allOf(WebV2BoxMessageState.class))
			{
				lookup.put(state.getCode(), state);
			}
		}
		
		private String code;
		private WebV2BoxMessageState(String code)
		{
			this.code = code;
		}
		
		public String getCode()
		{
			return code;
		}
		/**
		 * Unknown codes, and null, which HashMap.get treats as a key that is not present here,
		 * resolve to INFO; e.g. get("warning") gives INFO while get("warn") gives WARN.
		 */
		public static WebV2BoxMessageState get(String code)
		{
			WebV2BoxMessageState state = lookup.get(code);
			return (state == null ? WEBV2_BOX_MESSAGE_STATE_INFO : state);
		}
	}
	
	public enum WebV2BoxMessageTarget
	{
		WEBV2_BOX_MESSAGE_TARGET_CURRENT("current"),
		WEBV2_BOX_MESSAGE_TARGET_MAIN("main"),
		WEBV2_BOX_MESSAGE_TARGET_DETAIL("detail");
		
		private static final Map<String, WebV2BoxMessageTarget> lookup = new HashMap<String, WebV2BoxMessageTarget>();
		static
		{
			for (WebV2BoxMessageTarget target : EnumSet.allOf(WebV2BoxMessageTarget.class))
			{
				lookup.put(target.getCode(), target);
			}
		}
		
		private String code;
		private WebV2BoxMessageTarget(String code)
		{
			this.code = code;
		}
		
		public String getCode()
		{
			return code;
		}
		/**
		 * Same lookup as the state enum, but the fallback is CURRENT; e.g. get("side") gives
		 * CURRENT and get("detail") gives DETAIL.
		 */
		public static WebV2BoxMessageTarget get(String code)
		{
			WebV2BoxMessageTarget state = lookup.get(code);
			return (state == null ? WEBV2_BOX_MESSAGE_TARGET_CURRENT : state);
		}
	}
	
	public final static String kMessageKeyActivateCloud="activateCloud";
	
	private String title;
	private String text;
	private WebV2BoxMessageState state;
	private WebV2BoxMessageTarget target;
	private boolean closeable;
	
	/**
	 * Starts empty; getCommands returns this same list object, so callers that add to the returned
	 * list change this message.
	 */
	private List<ILPWebV2BoxMessageCommand> commands = new ArrayList<ILPWebV2BoxMessageCommand>();
	
	public ILPWebV2BoxMessage(String title, String text, WebV2BoxMessageState state, WebV2BoxMessageTarget target, boolean closeable)
	{
		this.title = StringHelper.replaceAposWithAlphaNumValue(title);
		this.text = StringHelper.replaceAposWithAlphaNumValue(text);
		this.state = state;
		this.target = target;
		this.closeable = closeable;
	}

	// message for the current target
 	public ILPWebV2BoxMessage(String title, String text, WebV2BoxMessageState state, boolean closeable)
	{
		this(title, text, state, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, closeable);
	}
 	
 	// closeable message for the current target
 	public ILPWebV2BoxMessage(String title, String text, WebV2BoxMessageState state)
 	{
 		this(title, text, state, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
 	}
 	
 	// closeable message of state: info
 	public ILPWebV2BoxMessage(String title, String text)
 	{
 		this(title, text, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO);
 	}

	public String getTitle() { return title; }
	/**
	 * Unlike the constructors, this setter and setText store the value without passing it through
	 * StringHelper.
	 */
	public void setTitle(String title) { this.title = title; }
	
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	
	public WebV2BoxMessageState getState() { return state; }
	public void setState(WebV2BoxMessageState state) { this.state = state; }
	
	public WebV2BoxMessageTarget getTarget() { return target; }
	public void setTarget(WebV2BoxMessageTarget target) { this.target = target; }
	
	public boolean isCloseable() { return closeable; }
	public void setCloseable(boolean closeable) { this.closeable = closeable; }
	
	public List<ILPWebV2BoxMessageCommand> getCommands() { return commands; }
	public void addCommand(ILPWebV2BoxMessageCommand command) { commands.add(command); }
	
	/**
	 * Combines commands, state, target, text and title using the prime 31; closeable is left out
	 * here and in equals, so two messages that differ only in closeable are equal. Since commands
	 * is part of the hash, addCommand changes the hash of a message already held in a hash-based
	 * set or map.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((commands == null) ? 0 : commands.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPWebV2BoxMessage other = (ILPWebV2BoxMessage) obj;
		if (commands == null)
		{
			if (other.commands != null)
				return false;
		}
		else if (!commands.equals(other.commands))
			return false;
		// Enum constants are singletons, so an identity check is enough for state and target, and
		// it also handles null.
		if (state != other.state)
			return false;
		if (target != other.target)
			return false;
		if (text == null)
		{
			if (other.text != null)
				return false;
		}
		else if (!text.equals(other.text))
			return false;
		if (title == null)
		{
			if (other.title != null)
				return false;
		}
		else if (!title.equals(other.title))
			return false;
		return true;
	}
	
	// MARK:- Interface for ViewController
	public interface WebV2BoxMessageHandler
	{
		void injectMessageBox(String title, String text, WebV2BoxMessageState state, WebV2BoxMessageTarget target);
		void injectMessageBox(ILPWebV2BoxMessage message);
		void injectAndPrepareMessageBox(String title, String text, WebV2BoxMessageState state, WebV2BoxMessageTarget target);
		
		List<ILPWebV2BoxMessage> getPreparedBoxMessageList();
		void addPreparedBoxMessage(String title, String text, WebV2BoxMessageState state);
		void addPreparedBoxMessage(ILPWebV2BoxMessage preparedBoxMessage);
		void clearPreparedBoxMessageList();
		void removeAllMessageBoxes();
		void addPreparedBoxMessageTitleCode_textCode_state(String titleCode, String textCode, WebV2BoxMessageState state);
		void showOverlayProcessingMessage(String message);
		void hideOverlayProcessingMessage();
	}
}
