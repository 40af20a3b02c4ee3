/*
 * Describes one form field through an integer type code, an id, a label, a value, length limits
 * and flags. Three static loaders build it from a backend FundsInput object, a FormInput object or
 * a delimited text line. Each loader maps the source's string type code through getType and sets
 * hidden only when the mapped type is HIDDEN. The loaders return null for null input, and loadLine
 * also returns null for empty input; later setters change one field at a time and re-derive
 * nothing.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.backend.pojo.FundsInput;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.sdk.inapp.pojo.FormInput;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Map;

public class FundInput implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Type codes held in the type field, with distinct values from 0 to 28; they are not final, so
	 * reassigning one changes every comparison made against it.
	 */
	public static int MSG = 0;
	public static int TEXT = 1;
	public static int NUMBER = 2;
	public static int CHECKBOX = 3;
	public static int RADIOBUTTON = 4;
	public static int BUTTON = 5;
	public static int MOBILE = 6;
	public static int EMAIL = 7;
	public static int TEXTAREA = 8;
	public static int AMOUNT = 9;
	public static int PWD = 10;
	public static int LABEL = 11;
	public static int PWD_NUM = 12;
	public static int FB_RP = 13;
	public static int FB_ID = 14;
	public static int FB_UN = 15;
	public static int KVP = 16;
	public static int WEB_IMG = 17;
	public static int CARD = 18;
	public static int GPS_LAT = 19;
	public static int GPS_LON = 20;
	public static int GPS_ARY = 21;
	public static int GPS_DATE = 22;
	public static int HIDDEN = 23;
	public static int CARD_EXP = 24;
	public static int KVP_PLAIN = 25;
	public static int RADIOBUTTON_WITH_ROOT = 26;
	public static int WEB_FORM_EMBEDDED = 27;
	public static int SKIP_IVR = 28;

	private static final String TAG = "wibmo.pojo.FundInput";
	private String id;
	private String label;
	private String value;
	private String comment;
	private int type;
	private int maxlen;
	private int minlen;
	private boolean hidden;
	private boolean editable;
	private boolean mandatory;
	private boolean allowStore;
	/**
	 * Transient, so Java serialization skips this field and a deserialized copy has it null.
	 */
	private transient JsonObject jsonObject;
	/**
	 * These are raw maps with no element types, and serializing the object succeeds only if each
	 * map and its contents are serializable.
	 */
	private Map extraReqData;
	private Map extraResData;
	private FundInput rootFundInput;

	/**
	 * Only this constructor sets editable to true; loadLine's key branch keeps that value, while
	 * the other loaders overwrite it from their source.
	 */
	public FundInput() {
		editable = true;
	}

	public FundInput(String pLabel, int pType) {
		label = pLabel;
		type = pType;
	}

	/**
	 * Tests the code against fixed strings in order and returns the first match, and several codes
	 * share one type, so PAS, PAN, PAA and PNN all give PWD. Matching is exact and case-sensitive.
	 */
	private static int getType(String pType) {
		if ("FRP".equals(pType))
			return FundInput.FB_RP;
		else if ("FID".equals(pType))
			return FundInput.FB_ID;
		else if ("FUN".equals(pType))
			return FundInput.FB_UN;
		else if ("MBL".equals(pType))
			return FundInput.MOBILE;
		else if ("SCH".equals(pType))
			return FundInput.RADIOBUTTON;
		else if ("TAR".equals(pType))
			return FundInput.TEXTAREA;
		else if ("AMT".equals(pType))
			return FundInput.AMOUNT;
		else if ("EML".equals(pType))
			return FundInput.EMAIL;
		else if ("NNN".equals(pType))
			return FundInput.NUMBER;
		else if ("CEX".equals(pType))
			return FundInput.CARD_EXP;
		else if ("CRD".equals(pType))
			return FundInput.CARD;
		else if ("CVV".equals(pType))
			return FundInput.PWD_NUM;
		else if ("DOB".equals(pType))
			return FundInput.TEXT;
		else if ("CHN".equals(pType))
			return FundInput.TEXT;
		else if ("PAS".equals(pType))
			return FundInput.PWD;
		else if ("PAN".equals(pType))
			return FundInput.PWD;
		else if ("PAA".equals(pType))
			return FundInput.PWD;
		else if ("PNN".equals(pType))
			return FundInput.PWD;
		else if ("AAA".equals(pType))
			return FundInput.TEXT;
		else if ("ANS".equals(pType))
			return FundInput.TEXT;
		else if ("ANN".equals(pType))
			return FundInput.TEXT;
		else if ("FOI".equals(pType))
			return FundInput.WEB_IMG;
		else if ("LAG".equals(pType))
			return FundInput.GPS_LAT;
		else if ("LON".equals(pType))
			return FundInput.GPS_LON;
		else if ("ARY".equals(pType))
			return FundInput.GPS_ARY;
		else if ("GDT".equals(pType))
			return FundInput.GPS_DATE;
		else if ("HID".equals(pType))
			return FundInput.HIDDEN;
		else if ("SCH_R".equals(pType))
			return FundInput.RADIOBUTTON_WITH_ROOT;
		else if ("SKP".equals(pType))
			return FundInput.SKIP_IVR;
		// An unlisted or null code falls back to TEXT. No code maps to MSG, CHECKBOX, BUTTON,
		// LABEL, KVP, KVP_PLAIN or WEB_FORM_EMBEDDED, and within this class only loadLine sets MSG
		// and KVP.
		return FundInput.TEXT;
	}

	/**
	 * Copies each field from the backend object one to one, except the type, which goes through
	 * getType; for example, an input type of SCH_R becomes RADIOBUTTON_WITH_ROOT, which is 26.
	 */
	public static FundInput loadfromBackendPojo(FundsInput pFundsInput) {
		FundInput input = null;
		if (pFundsInput != null) {
			input = new FundInput();
			input.setId(pFundsInput.getId());
			input.setType(getType(pFundsInput.getInputType()));
			input.setValue(pFundsInput.getInputValue());
			input.setLabel(pFundsInput.getLabel());
			input.setMaxlen(pFundsInput.getMaxLength());
			input.setMinlen(pFundsInput.getMinLength());
			input.setAllowStore(pFundsInput.isAllowStore());
			input.setEditable(pFundsInput.isEditable());
			input.setMandatory(pFundsInput.isMandatory());
			input.setComment(pFundsInput.getComment());
			// Hidden is derived from the mapped type, so a source code of HID is the only way this
			// loader marks a field hidden.
			if (input.getType() == FundInput.HIDDEN)
				input.setHidden(true);
		}
		return input;
	}

	/**
	 * A line takes one of two shapes: a full field description, or a line with a key entry that
	 * becomes a message row or a key-value display row.
	 */
	public static FundInput loadLine(String pLine) {
		FundInput input = null;
		if (pLine != null && pLine.length() != 0) {
			input = new FundInput();

			Map<String, String> dataLine = ServiceApiClient.parseKeyValuePairs(pLine, "\\|", "~");
			// Without a key entry, the line must carry numeric max and min values, because a
			// missing or non-numeric one makes Integer.parseInt throw NumberFormatException. The
			// flags are true only for the exact text true.
			if (dataLine.get("key") == null) {
				input.setId(dataLine.get("id"));
				input.setType(getType(dataLine.get("type")));
				input.setValue(dataLine.get("value"));
				input.setLabel(dataLine.get("label"));
				input.setMaxlen(Integer.parseInt(dataLine.get("max")));
				input.setMinlen(Integer.parseInt(dataLine.get("min")));
				input.setAllowStore("true".equals(dataLine.get("allowStore")));
				input.setEditable("true".equals(dataLine.get("editable")));
				input.setMandatory("true".equals(dataLine.get("mandatory")));
				input.setComment(dataLine.get("comment"));
			}
			else {
				// With the key MSG, the value text becomes the label of a MSG row; any other key
				// becomes a KVP row labelled with the key and holding the value. In both cases the
				// id, lengths and flags keep their constructor defaults, so editable stays true.
				if (dataLine.get("key").equals("MSG")) {
					input.setType(FundInput.MSG);
					input.setLabel(dataLine.get("value"));
				}
				else {
					input.setType(FundInput.KVP);
					input.setValue(dataLine.get("value"));
					input.setLabel(dataLine.get("key"));
				}
			}
			if (input.getType() == FundInput.HIDDEN)
				input.setHidden(true);
		}
		return input;
	}

	/**
	 * Applies the same mapping as loadfromBackendPojo but reads from FormInput, so a field added
	 * to one loader needs the same line in the other.
	 */
	public static FundInput load(FormInput pFormInput) {
		FundInput input = null;
		if (pFormInput != null) {
			input = new FundInput();
			input.setAllowStore(pFormInput.isAllowStore());
			input.setComment(pFormInput.getComment());
			input.setEditable(pFormInput.isEditable());
			input.setId(pFormInput.getId());
			input.setType(getType(pFormInput.getInputType()));
			input.setValue(pFormInput.getInputValue());
			input.setLabel(pFormInput.getLabel());
			input.setMandatory(pFormInput.isMandatory());
			input.setMaxlen(pFormInput.getMaxLength());
			input.setMinlen(pFormInput.getMinLength());
			if (input.getType() == FundInput.HIDDEN)
				input.setHidden(true);
		}
		return input;
	}

	public int getType() {
		return type;
	}

	/**
	 * Setting the type here does not update hidden, so a caller switching to or from HIDDEN must
	 * also call setHidden.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getMaxlen() {
		return maxlen;
	}

	public void setMaxlen(int maxlen) {
		this.maxlen = maxlen;
	}

	public int getMinlen() {
		return minlen;
	}

	public void setMinlen(int minlen) {
		this.minlen = minlen;
	}

	public boolean isAllowStore() {
		return allowStore;
	}

	public void setAllowStore(boolean allowStore) {
		this.allowStore = allowStore;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public FundInput getRootFundInput() {
		return rootFundInput;
	}

	public void setRootFundInput(FundInput rootFundInput) {
		this.rootFundInput = rootFundInput;
	}

	public JsonObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public Map getExtraReqData() {
		return extraReqData;
	}

	public void setExtraReqData(Map extraReqData) {
		this.extraReqData = extraReqData;
	}

	public Map getExtraResData() {
		return extraResData;
	}

	public void setExtraResData(Map extraResData) {
		this.extraResData = extraResData;
	}
}
