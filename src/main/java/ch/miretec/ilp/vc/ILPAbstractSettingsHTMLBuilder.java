/*
 * Builds the HTML for a list of match words from templates loaded by path, in a single-selection
 * and a multi-selection variant. Each public get method starts from an empty string and calls a
 * fill method. The fill method loads the outer list template, fills its items, and passes the
 * caller's html, the ${matchList} key and that filled list to replaceOrReturn; finalizeHtml then
 * runs on the result. The item fillers repeat the item template once per word, in list order, and
 * concatenate the copies.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;

import java.util.List;

public abstract class ILPAbstractSettingsHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    public ILPAbstractSettingsHTMLBuilder(ILPAbstractSettingsViewController controller) {
        super(controller);
    }

    public String getMatchList(List<String> matchWords, String selectedWord) {
        String html = "";
        html = fillMatchList(html, matchWords, selectedWord);
        return finalizeHtml(html);
    }

    public String getMultiSelectionMatchList(List<String> matchWords, List<String> selectedWords) {
        String html = "";
        html = fillMatchListMultiSelection(html, matchWords, selectedWords);
        return finalizeHtml(html);
    }

    /**
     * The items are filled into the freshly loaded list template, not into the caller's html; only
     * the finished list is combined with html.
     */
    public String fillMatchList(String html, List<String> matchWords, String selectedWord) {
        String template = loadTemplateWithName("templates/board/boardBlockSearchMatchListTemplate.html");
        String classifications = fillMatchListItems(template, matchWords, selectedWord);
        html = replaceOrReturn(html, "${matchList}", classifications);
        return html;
    }

    public String fillMatchListMultiSelection(String html, List<String> matchWords, List<String> selectedWords) {
        String template = loadTemplateWithName("templates/board/boardBlockSearchMatchListMultiSelecectionTemplate.html");
        String classifications = fillMatchListMultiSelectionItems(template, matchWords, selectedWords);
        html = replaceOrReturn(html, "${matchList}", classifications);
        return html;
    }

    /**
     * The html argument is the list template passed in by fillMatchListMultiSelection, and the
     * concatenated items are placed under its ${matchListItems} key. An empty matchWords list
     * gives an empty item string; a null list throws NullPointerException in the loop.
     */
    protected String fillMatchListMultiSelectionItems(String html, List<String> matchWords, List<String> selectedWords) {
        String template = loadTemplateWithName("templates/board/boardBlockSearchMatchListMultiSelectionItemTemplate.html");
        StringBuilder sb = new StringBuilder(200);
        for (String matchWord : matchWords) {
            // Each pass restarts from the unfilled item template, so one word's values never carry
            // over into the next item.
            String itemHtml = template;
            String cssSelectedWord = "";
            // A null or empty selection highlights nothing; otherwise every word that
            // selectedWords contains (by equals) gets "highlight selected", so several items can
            // be highlighted at once.
            if (selectedWords != null && !selectedWords.isEmpty()) {
                if (selectedWords.contains(matchWord)) {
                    cssSelectedWord = "highlight selected";
                }
            }
            itemHtml = rfo("${cssSelectedWord}", cssSelectedWord, itemHtml);
            itemHtml = rao("${matchValue}", matchWord, itemHtml);
            sb = sb.append(itemHtml);
        }
        html = replaceOrReturn(html, "${matchListItems}", sb.toString());
        return html;
    }

    /**
     * Mirrors the multi-selection filler but takes a single selected word; the html argument is
     * the list template loaded by fillMatchList.
     */
    protected String fillMatchListItems(String html, List<String> matchWords, String selectedWord) {
        String template = loadTemplateWithName("templates/board/boardBlockSearchMatchListItemTemplate.html");
        StringBuilder sb = new StringBuilder(200);
        for (String matchWord : matchWords) {
            String itemHtml = template;
            String cssSelectedWord = "";
            // Only an exact, case-sensitive match is highlighted, and a blank selectedWord
            // highlights nothing; if the list holds the selected word twice, both copies are
            // highlighted.
            if (StringHelper.isNotBlank(selectedWord) && matchWord.equals(selectedWord)) {
                cssSelectedWord = "highlight selected";
            }
            itemHtml = rfo("${cssSelectedWord}", cssSelectedWord, itemHtml);
            itemHtml = rao("${matchValue}", matchWord, itemHtml);
            sb = sb.append(itemHtml);
        }
        html = replaceOrReturn(html, "${matchListItems}", sb.toString());
        return html;
    }
}
