package ch.miretec.ilp.book.aua.model;

import io.swagger.annotations.ApiModel;

/**
 * A permission.
 */
@ApiModel(description = "A permission.")
public class PermissionDTO {
}
