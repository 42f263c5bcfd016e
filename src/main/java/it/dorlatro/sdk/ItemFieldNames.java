/*
 * Lists the keys Item.getValue accepts; the position of each key selects the field returned.
 */
package it.dorlatro.sdk;

/**
 * List of items fields.
 *
 */
public class ItemFieldNames {
	static final String[] fieldNames = {
		"achievement",
		"content_type",
		"level_value",
		"max_rating_value",
		"payment_info",
		"rating_value",
		"registration_method",
		"search_string",
		"virtual_currency",
		"virtual_currency_price",
		"identifier"
	};
}
