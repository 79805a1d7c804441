/*
 * Plain mutable holder for one authorized eTest: item reference, date, scenario reference and a
 * rating state typed by the generated ETestingAuthorizedItemDTO1.StateEnum.
 * ILPETestingClient.authorize fills all four fields from the service reply, while
 * ILPMMTSEtestingClient sets only the scenario reference and leaves the other three null.
 */
package ch.miretec.ilp.book.etesting;

import ch.miretec.ilp.book.etesting.model.ETestingAuthorizedItemDTO1;

import org.threeten.bp.LocalDate;

public class ILPETestingAuthorization
{
  private String                                           itemReferene;
  private LocalDate                                        date;
  private String                                           scenarioReference;
  private ETestingAuthorizedItemDTO1.StateEnum             authorizationRatingState;

  public String getItemReferene()
  {
    return itemReferene;
  }

  public void setItemReferene(String itemReferene)
  {
    this.itemReferene = itemReferene;
  }

  public LocalDate getDate()
  {
    return date;
  }

  public void setDate(LocalDate date)
  {
    this.date = date;
  }

  public String getScenarioReference()
  {
    return scenarioReference;
  }

  public void setScenarioReference(String scenarioReference)
  {
    this.scenarioReference = scenarioReference;
  }

  public ETestingAuthorizedItemDTO1.StateEnum getAuthorizationRatingState()
  {
    return authorizationRatingState;
  }

  public void setAuthorizationRatingState(ETestingAuthorizedItemDTO1.StateEnum authorizationRatingState)
  {
    this.authorizationRatingState = authorizationRatingState;
  }

  @Override
  public String toString()
  {
    // Prints every field under its declared name, with unset fields shown as the text null.
    return "ILPETestingAuthorization [itemReferene=" + itemReferene + ", date=" + date + ", scenarioReference=" + scenarioReference + ", authorizationRatingState=" + authorizationRatingState + "]";
  }

}
