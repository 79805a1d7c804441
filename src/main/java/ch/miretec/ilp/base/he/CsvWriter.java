package ch.miretec.ilp.base.he;

/**
 * The CSV writer held by AbstractCSVWriter. No code in the project writes through it yet, so it
 * has no members.
 */
public class CsvWriter {
}
