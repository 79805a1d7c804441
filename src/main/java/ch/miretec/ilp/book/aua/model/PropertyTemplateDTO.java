package ch.miretec.ilp.book.aua.model;

import io.swagger.annotations.ApiModel;

/**
 * A property template.
 */
@ApiModel(description = "A property template.")
public class PropertyTemplateDTO {
}
