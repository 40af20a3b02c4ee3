/*
 * Turns a flat string map of a load-money reply into a LoadMoneyRes. A missing status throws
 * IOException, and any status other than "success" yields null. Action 2 fills a list of form
 * inputs; any other action fills the completed transaction's details. Display messages come from
 * numbered keys, with their count given separately.
 */
package com.meltelix.wibmo.wallet;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LoadMoneyParser {

	public static LoadMoneyRes parseLoadMoneyRes(Map<String, String> fields)
			throws IOException {

		String status = fields.get("status");
		if (status == null) {
			throw new IOException("Unable to authenticate!");
		}

		LoadMoneyRes retVal = null;
		// Any non-null status other than exactly "success", such as "failure", leaves retVal null
		// and returns null.
		if (status.equals("success")) {
			retVal = new LoadMoneyRes();

			String action = fields.get("action");
			if (action != null) {
				// A non-numeric action throws NumberFormatException, which is unchecked and not
				// the declared IOException.
				retVal.setAction(Integer.parseInt(action));
			}

			String displayMessages = fields.get("displayMsgCount");
			if (displayMessages != null) {
				int displayMessageCount = Integer
						.parseInt(fields.get("displayMsgCount"));

				Map<String, String> displayMsgsMap = new LinkedHashMap<String, String>();
				// A count of "2" reads displayMsgs0 and displayMsgs1, and a missing entry is
				// skipped. The LinkedHashMap keeps index order; a repeated key overwrites the
				// earlier value but keeps its first position.
				for (int i = 0; i < displayMessageCount; i++) {
					String displayMsg = fields.get("displayMsgs" + i);
					if (displayMsg != null) {
						// each entry is "key~<k>|value~<v>"
						Map<String, String> keyValue = ServiceApiClient
								.parseKeyValuePairs(displayMsg, "\\|", "~");
						displayMsgsMap.put(keyValue.get("key"), keyValue.get("value"));
					}
				}
				retVal.setKeyValueMap(displayMsgsMap);
			}

			// For action 2, formInputCount must be present and numeric, since Integer.parseInt
			// throws NumberFormatException on null or text.
			if (retVal.getAction() == 2) {
				int formInputCount = Integer
						.parseInt(fields.get("formInputCount"));
				List<FundInput> inputList = new ArrayList<FundInput>(
						formInputCount);
				for (int i = 0; i < formInputCount; i++) {
					// Entries for which loadLine returns null are dropped, so the list can be
					// shorter than formInputCount.
					FundInput fundInput = FundInput.loadLine(fields
							.get("fundInput" + i));
					if (fundInput != null) {
						inputList.add(fundInput);
					}
				}
				retVal.setInputList(inputList);
			} else {
				// Missing keys leave the matching field null. The "moneySentTo" value is stored as
				// the source the money was loaded from.
				retVal.setAliasName(fields.get("aliasName"));
				retVal.setAmount(fields.get("amount"));
				retVal.setDate(fields.get("date"));
				retVal.setFundType(fields.get("fundType"));
				retVal.setRef(fields.get("referenceNumber"));
				retVal.setLoadedFrom(fields.get("moneySentTo"));
				retVal.setTransferDesc(fields.get("transactionDescription"));
				retVal.setHeaderMessage(fields.get("headerMessage"));
			}
		}
		return retVal;
	}
}
