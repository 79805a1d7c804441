package ch.miretec.ilp.book.view;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.Stack;

/**
 * Manages a navigation stack/history for a browsable view.
 * Contract:
 * <ul>
 * <li>call <code>void addToHistory(Object)</code> after navigating to first instance or to a very different issue.
 * TODO: use a clear mechanism for this. (overloading or tracking last added)</li>
 * <li>call <code>Object navigatePrevious()</code> when user navigates to previous history item. Returns the previous issue.</li>
 * <li>call <code>Object navigateNext()</code> when user navigates to next history item. Returns the next issue.</li>
 * </ul>
 *
 */
public class ILPNavigationManager {

  private static ILogger logger = ILPLogManager.getLogger(ILPNavigationManager.class);

  // ================================================================================================================
  // Properties
  /** Maximum size of each past and next history */
  private int maxSize;

  /** Stack listing the previous items */
  private Stack<Object> previousStack = new Stack<Object>();
  /** Stack listing the next items */
  private Stack<Object> nextStack = new Stack<Object>();

  // ================================================================================================================
  // Methods
  public static ILPNavigationManager navigationManagerWithHistorySize(int maxSize) {
    // Factory for a history bound other than the default. The constructor sets 20 first, and that
    // value is then replaced here.
    ILPNavigationManager stackManager = new ILPNavigationManager();
    stackManager.setMaxSize(maxSize);
    return stackManager;
  }


  public ILPNavigationManager() {
    super();
    this.setMaxSize(20);
  }



  /**
   * Adds an object on top of the stack.
   * This method primarily adds "items" to be added to the history of navigation.
   * Contract:
   * <p>Objects added should be put in that order such that the first object added to previousStack maybe last added to nextStack
   * as only one direction is traversable).
   * <p>Objects added to previousStack should be put in that order such that the first object added to previousStack maybe last added to nextStack
   * as only one direction is traversable).
   * <p>For this reason, added object/items may only be added those on the "outer circle". Objects within a stack should not have to be removed.
   * Therefore important objects should be added "one outer-most circle earlier".</p>
   *
   * @param object The object added.
   */
  public void addToHistory(Object object) {
    // A null item is ignored without any error, so null never enters either stack.
    if (object == null) { // safty guard
      return;
    }
    // previous stack
    // Do not track too many or too old items.
    if (previousStack.size() > this.getMaxSize()) {
      // The check runs before the push and drops only the oldest entry (index 0 is the bottom of a
      // Stack). So a stack can reach maxSize + 1 items: with maxSize 20, a push at size 20 gives
      // 21, and the next push trims to 20 and grows back to 21.
      previousStack.remove(0);
    }
    // do not store the same item twice
    Object previousElement = previousStack.isEmpty() ? null : previousStack.peek();
    Object nextElement = nextStack.isEmpty() ? null : nextStack.peek();
    // Duplicate detection relies on the item's own equals method.
    if (object.equals(previousElement) || object.equals(nextElement)) {
      return;
    }
    // add
    previousStack.push(object);
  }

  /**
   * Moves the top of the previous-object-stack to the next-object-stack and returns the item below it,
   * or <code>null</code> if there is none.
   * <p>NB: Clients should take care of actually using this object good.
   */
  public Object navigatePrevious() {
    // With previous stack [A, B, C] (C on top), C moves to the next stack and B is returned. B is
    // removed from both stacks, so previous becomes [A].
    Object popped = null;
    if (previousStack.size() > 0) {
      // store the instance on the next stack
      Object current = previousStack.pop();
      // make sure the next stack does not expand infinitely. This is no bad thing!
      if (nextStack.size() > this.getMaxSize()) {
        nextStack.remove(0);
      }
      nextStack.push(current);
      // return this instance if there is
      if (previousStack.size() > 0) {
        // If C was the only item, it still moves to the next stack, but null is returned.
        popped = previousStack.pop();
      }
    }
    return popped;
  }

  /**
   * Returns the top of the next-object-stack if possible.
   * <p>NB: Clients should take care of actually using this object good.
   */
  public Object navigateNext() {
    Object popped = null;
    // Unlike navigatePrevious, the returned item stays tracked, because it is pushed back onto the
    // previous stack.
    if (nextStack.size() > 0) {
      // take the instance as it is
      popped = nextStack.pop();
      // make sure the previous stack does not expand infinitely. This is no bad thing!
      if (previousStack.size() > this.getMaxSize()) {
        previousStack.remove(0);
      }
      previousStack.push(popped);
    }
    return popped;
  }

  /**
   * Returns the top of the previous-object-stack.
   * <p>NB: Clients should take care of actually using this object good.
   */
  public Object popPrevious() {
    // Removes the top without moving it to the other stack, so the item leaves the history
    // entirely.
    return previousStack.size() > 0 ? previousStack.pop() : null;
  }

  /**
   * Returns the top of the next-object-stack if possible.
   * <p>NB: Clients should take care of actually using this object good.
   */
  public Object popNext() {
    return nextStack.size() > 0 ? nextStack.pop() : null;
  }

  /** Peek current previous object (e.g. for display purpose)  */
  public Object peekPrevious() {
    return previousStack.size() > 0 ? previousStack.peek() : null;
  }

  /** Peek current next object (e.g. for display purpose) */
  public Object peekNext() {
    return nextStack.size() > 0 ? nextStack.peek() : null;
  }

  /**
   * Check if previous-object-stack is not empty
   */
  public boolean mayNavigatePrevious() {
    return previousStack.size() > 0;
  }

  /**
   * Check if next-object-stack is not empty
   */
  public boolean mayNavigateNext() {
    return nextStack.size() > 0;
  }

  /**
   * Clear all navigation history
   */
  public void clearNavigationHistory() {
    previousStack.clear();
    nextStack.clear();
  }

  /**
   * Clears the navigation history with regard to the "next" history.
   * (Use this when new issue was selected/navigated to. Not that earlier navigation path should be restored.
   */
  public void clearNavigationNextHistory() {
    nextStack.clear();
  }

  /**
   * Debug method to print stack elements.
   */
  public void debugLogStacks() {
    logger.info(String.format("Content of previousStack: \n%s\n", previousStack.toString()));
    logger.info(String.format("Content of nextStack: \n%s\n", nextStack.toString()));
  }

  // ================================================================================================================
  // Accessors
  /**
   * Maximum size which will be held of previous and next history class.
   * Default: 20.
   */
  public int getMaxSize() {
    return maxSize;
  }

  /**
   * Sets the maximum size which will be held of previous and next history class.
   */
  public void setMaxSize(int maxSize) {
    // No range check is done here. The value is read at each push, so a smaller bound trims only
    // one entry per later push and does not shrink existing stacks at once.
    this.maxSize = maxSize;
  }

}
