/*
 * Carries an e-product to update together with a flag saying whether the update should wait until
 * after the page has loaded.
 */
package ch.miretec.ilp.vc.messaging;

import ch.miretec.ilp.book.mo.ILPEProduct;

public class ILPUpdateCommand {
  
  public ILPUpdateCommand(ILPEProduct eproduct, boolean doUpdateEproductAfterPageLoad) {
    setEproduct(eproduct);
    setDoUpdateEproductAfterPageLoad(doUpdateEproductAfterPageLoad);
  }

  private boolean doUpdateEproductAfterPageLoad;
  private ILPEProduct eproduct;

  /**
   * The flag's getter is named like the field, without a "get" or "is" prefix.
   */
  public boolean doUpdateEproductAfterPageLoad() {
    return doUpdateEproductAfterPageLoad;
  }

  public void setDoUpdateEproductAfterPageLoad(boolean doUpdateEproductAfterPageLoad) {
    this.doUpdateEproductAfterPageLoad = doUpdateEproductAfterPageLoad;
  }

  public ILPEProduct getEproduct() {
    return eproduct;
  }

  public void setEproduct(ILPEProduct eproduct) {
    this.eproduct = eproduct;
  }

}
