/*
 * Item is a plain record of public fields describing a tracked object; getValue reads one of its
 * String fields by the key stored at the matching index of ItemFieldNames.fieldNames, so the order
 * of the two lists must agree.
 */
package it.dorlatro.sdk;

public class Item {
	public String achievement;
	public String content_type;
	public String currency;
	public String identifier;
	public String level_value;
	public String max_rating_value;
	public String name;
	public Integer num;
	public String payment_info;
	public Float price;
	public String rating_value;
	public String registration_method;
	public String search_string;
	public String virtual_currency;
	public String virtual_currency_price;

	/**
	 * Checks the key against each fieldNames entry in turn; keys such as "currency", "name", "num"
	 * or "price", and any unknown key, fall through to null, while a null key throws
	 * NullPointerException.
	 */
	protected String getValue(String key) {
    	if (key.equals(ItemFieldNames.fieldNames[0])) {
    		return achievement;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[1])) {
    		return content_type;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[2])) {
    		return level_value;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[3])) {
    		return max_rating_value;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[4])) {
    		return payment_info;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[5])) {
    		return rating_value;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[6])) {
    		return registration_method;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[7])) {
    		return search_string;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[8])) {
    		return virtual_currency;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[9])) {
    		return virtual_currency_price;
    	}
    	else if (key.equals(ItemFieldNames.fieldNames[10])) {
    		return identifier;
    	}


    	return null;
    }
}
