package ch.miretec.ilp.vc.webv2;

import java.util.Objects;

/**
 * A button of a box message: the command URL part its click loads and the label it shows.
 */
public class ILPWebV2BoxMessageCommand
{
	private final String command;
	private final String label;

	public ILPWebV2BoxMessageCommand(String command, String label)
	{
		this.command = command;
		this.label = label;
	}

	public String getCommand() { return command; }
	public String getLabel() { return label; }

	@Override
	public int hashCode()
	{
		return Objects.hash(command, label);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof ILPWebV2BoxMessageCommand))
			return false;
		ILPWebV2BoxMessageCommand other = (ILPWebV2BoxMessageCommand) obj;
		return Objects.equals(command, other.command) && Objects.equals(label, other.label);
	}
}
