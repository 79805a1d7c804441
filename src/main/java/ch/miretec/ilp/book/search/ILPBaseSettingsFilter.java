/*
 * Holds the text-search state shared by the settings filters: free search text, a selected word, a
 * bookmark flag, classification search text, and the matched and selected classification lists.
 * The has- and is- methods turn these fields into yes/no checks for callers, and
 * hasFilterTextChanged compares two filters to tell whether a search must run again. loadSettings
 * and saveSettings do nothing here and are meant for subclasses to override.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPClassification;

import java.util.List;

public class ILPBaseSettingsFilter extends ILPTocBaseContentFilter
{
	private String selectedWord;
	protected String searchText = "";
	protected boolean bookmarked = false;
	protected String classificationSearchText = "";

	protected List<ILPClassification> matchedClassifications;
	protected List<ILPClassification> selectedClassifications;
	
	
	
	public boolean hasSelectedAspectClassifications()
	{
		// A null list and an empty list both count as no selection.
		return !(this.selectedClassifications == null || this.selectedClassifications.isEmpty());
	}
	/**
	 * Reads both text fields from other without a null check, so other must not be null. Example:
	 * searchText "" against other's null gives "".equals(null), which is false, so the result is
	 * true (changed).
	 */
	public boolean hasFilterTextChanged(ILPBaseSettingsFilter other)
	{
		if (searchText == null)
		{
			if (other.searchText != null)
			{
				return true;
			}
		}
		else if (!searchText.equals(other.getSearchText()))
		{
			return true;
		}
		if (classificationSearchText == null)
		{
			if (other.classificationSearchText != null)
			{
				return true;
			}
		}
		else if (!classificationSearchText.equals(other.getClassificationSearchText()))
		{
			return true;
		}
		return false;
	}
	
	
	public boolean hasClassificationSearchText()
	{
		if (StringHelper.isNotBlank(classificationSearchText))
		{
			return true;
		}
		return false;
	}
	
	
	
	public String getSearchText()
	{
		return searchText;
	}
	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}
	

	public String getSelectedWord()
	{
		return selectedWord;
	}
	public void setSelectedWord(String selectedWord)
	{
		this.selectedWord = selectedWord;
	}
	
	
		
	
	/**
	 * Uses isEmpty rather than a blank check, so text made only of spaces such as " " counts as
	 * filter text.
	 */
	public boolean hasFilterText()
	{
		if (searchText != null && !searchText.isEmpty())
		{
			return true;
		}
		return false;
	}
	

	public boolean isWordSelected()
	{
		if (selectedWord != null && !selectedWord.isEmpty())
		{
			return true;
		}
		return false;
	}
	
	public boolean isBookmarkedSelected()
	{
			return bookmarked;
	}
	public void setBookmarked(boolean bookmarked)
	{
		this.bookmarked = bookmarked;
	}

	public List<ILPClassification> getMatchedClassifications()
	{
		return matchedClassifications;
	}
	
	public void setMatchedClassifications(
		List<ILPClassification> matchedClassifications)
	{
		this.matchedClassifications = matchedClassifications;
	}
	public List<ILPClassification> getSelectedClassifications()
	{
		return selectedClassifications;
	}
	public void setSelectedClassifications(
		List<ILPClassification> selectedClassifications)
	{
		this.selectedClassifications = selectedClassifications;
	}

	
	public String getClassificationSearchText()
	{
		return classificationSearchText;
	}
	public void setClassificationSearchText(String classificationSearchText)
	{
		this.classificationSearchText = classificationSearchText;
	}

	/**
	 * Empty so that subclasses without persisted settings, like the dashboard filter, need not
	 * override it.
	 */
	public void loadSettings()
	{
		
	}
	public void saveSettings()
	{
		
	}
	
}
