/*
 * Checked exception that carries only a message string.
 */
package ch.miretec.ilp.book.ia;

public class WrongSubjectException extends Exception
{

    private static final long serialVersionUID = 1L;

    public WrongSubjectException(String message)
    {
        super(message);
    }

}
