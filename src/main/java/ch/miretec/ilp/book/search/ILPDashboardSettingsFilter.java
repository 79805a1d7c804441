/*
 * Dashboard filter using only the inherited search state, with no settings persistence.
 */
package ch.miretec.ilp.book.search;

public class ILPDashboardSettingsFilter
    extends ILPBaseSettingsFilter
{
    
}
