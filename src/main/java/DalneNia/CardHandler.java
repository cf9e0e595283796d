/*
 * Turns raw card-reader strings, keyed card XML and check, batch, debit, EBT, room-charge and
 * capture requests into XML request documents, and hands each one to a new RequestProcessor built
 * over the shared Cards instance, returning its XML reply. initialize must run first: it stores
 * the ServerCore, registers this handler with it, creates the Cards instance and builds the
 * ordered prefix table that getCardType scans. Swipe strings are split by parseCardNumber,
 * parseExpiration, parseCardholder and parseTrack2. Keyed numbers pass validateCreditCardNumber
 * and isExpired before any request is sent. Card replies get a masked or zero-filled number
 * appended, and the EMV and Euro type tables are read from config files on first lookup and then
 * kept.
 */
package DalneNia;

import MilaRa.CardHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import Cards.Cards;
import Cards.RequestProcessor;

import QuasaLix.Check;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;
import QuasaLix.TenderCode;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class CardHandler implements ServerObject, CardHandlerBase {
	
	/**
	 * One prefix-table entry: getCardType compares the leading characters of a card number with
	 * number and, on the first hit, reports name.
	 */
	class CardRange {
		public String name;
		public String number;
		
		CardRange() {
			name = "";
			number = "";
		}
	}
	
	/**
	 * One row of EMVCardTypes.cfg: getEMVCardTypeInfo matches the incoming EMV type string against
	 * emvCardType and reports name.
	 */
	class EMVCardRange {
		public String name;
		public String emvCardType;
		
		EMVCardRange() {
			name = "";
			emvCardType = "";
		}
	}
	
	/**
	 * One row of EuroCardTypes.cfg, used by getEuroCardTypeInfo the same way EMVCardRange is used
	 * for EMV lookups.
	 */
	class EuroCardRange {
		public String name;
		public String euroCardType;
		
		EuroCardRange() {
			name = "";
			euroCardType = "";
		}
	}
	
	/**
	 * Shared two-decimal format used by the check and room-charge requests; the pattern keeps the
	 * minus sign, so 3.5 formats as "3.50" and -3.5 as "-3.50". The card methods build local
	 * formats with the same pattern.
	 */
	DecimalFormat decimal;
	/**
	 * Set by initialize; every catch block in this class reports through raiseException on it, and
	 * the tender-code lookups read from it.
	 */
	ServerCore core;
	/**
	 * Ordered list of CardRange; the first matching prefix wins, and file entries are added before
	 * the built-in ones.
	 */
	ArrayList cardTypes;
	/**
	 * Null means EMVCardTypes.cfg has not been read yet; getEMVCardTypeInfo fills it on first use.
	 */
	ArrayList emvCardTypes;
	/**
	 * Null means EuroCardTypes.cfg has not been read yet; getEuroCardTypeInfo fills it on first
	 * use.
	 */
	ArrayList euroCardTypes;
	/**
	 * Created by loadCards; every RequestProcessor is built over it, and its config supplies the
	 * credentials and the gratuity and SHVA_WS flags.
	 */
	Cards cards;
	
	public CardHandler() {
		decimal = new DecimalFormat("####0.00;-####0.00");
		core = null;
		cardTypes = null;
		emvCardTypes = null;
		euroCardTypes = null;
		cards = null;
	}

	/**
	 * If the Cards constructor throws, the exception goes to core and cards stays null; the check
	 * and room-charge methods test for null and return "ERROR" in that case.
	 */
	public void loadCards() {
		try {
			cards = new Cards();
		}
		catch (Exception ex) {
			core.raiseException(ex);
		}
	}
	
	public void initialize(ServerCore serverCore, Hashtable settings) {
		// core is assigned before loadCards runs so that a failure inside loadCards has somewhere
		// to be reported.
		core = serverCore;
		serverCore.setCardHandler(this);
		loadCards();
		cardTypes = new ArrayList();
		// Makes sure the zenverel folder exists under external storage; mkdirs does nothing when
		// the folder is already there.
		File dir = new File(Environment.getExternalStorageDirectory() + "/zenverel");
		
		dir.mkdirs();
		String path = dir + "/CardTypes.cfg";
		File file = new File(path);

		String xml = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/CardTypes.cfg");
		// A missing or empty CardTypes.cfg leaves only the built-in prefixes in the table.
		if ((xml != null) && (!xml.isEmpty())) {
			// Each CardType element supplies one entry from its Name and Number children, appended
			// in file order.
			Vector elementList = Utility.getElementList("CardType", xml);

			int size = elementList.size();
			for (int i = 0; i < size; i++) {
				xml = (String) elementList.get(i);
				
				CardRange cardRange = new CardRange();
				
				cardRange.name = Utility.getElement("Name", xml);
				cardRange.number = Utility.getElement("Number", xml);
				cardTypes.add(cardRange);
			}
		}

		// Built-in prefixes are appended after the file entries, so a file entry with the same or
		// a shorter matching prefix is found first. Order inside this list matters too: "48" is
		// listed before "4", so a number starting 48 takes the first entry's name rather than the
		// one-digit entry's.
		CardRange cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "48";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Visa";
        cardRange.number = "4";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "51";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "52";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "53";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "22";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "23";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "24";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "25";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "26";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "27";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "50";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "54";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "55";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "56";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "57";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "58";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "59";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "61";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "62";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "63";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "66";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "67";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "68";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Master Card";
        cardRange.number = "69";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Discover";
        cardRange.number = "6011";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Discover";
        cardRange.number = "64";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Discover";
        cardRange.number = "65";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Discover";
        cardRange.number = "8";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "American Express";
        cardRange.number = "34";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "American Express";
        cardRange.number = "37";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "300";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "301";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "302";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "303";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "304";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "305";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "36";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "38";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "Diners Club";
        cardRange.number = "39";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "JCB";
        cardRange.number = "2131";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "JCB";
        cardRange.number = "1800";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "JCB";
        cardRange.number = "35";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "1200";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "1201";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "1205";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "3101";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "3103";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "3104";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "3105";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "5100";
        cardTypes.add(cardRange);
        cardRange = new CardRange();
        cardRange.name = "ISRA";
        cardRange.number = "2002";
        cardTypes.add(cardRange);
        // "99" prefix; the name "Gift Card" is special in the tender lookup, where it takes the
        // first tender of type "G".
        cardRange = new CardRange();
        cardRange.name = "Gift Card";
        cardRange.number = "99";
        cardTypes.add(cardRange);
	}

	
	public void output(String xml) {
		// Passes XML from the card layer straight back into the server core.
		core.input(xml);
	}

	public String parseCardNumber(String cardData) {
		// The first character picks the format; a value below 33 (a control character or space) is
		// taken as a leading byte and the second character is read instead. An empty string throws
		// from charAt. Returns "" when no number is found.
		char track = cardData.charAt(0);
		if (track < 33) {
			track = cardData.charAt(1);
		}

		int index;
		int start;
		int end;
		int endBrace;
		String accountNumber = "";

		// Extract the AccountNumber for a Track1 read
		if ((track == (char) 37) || (track == 'E')) {
			// The first 'B' anywhere in the string starts the number, which runs to the next '^';
			// for "%B1234567890^DOE/J^2512101?" this gives "1234567890".
			index = cardData.indexOf('B');
			if (index > -1) {
				start = index + 1;
				end = cardData.indexOf('^', start);
				if (end > start) {
					accountNumber = cardData.substring(start, end);
				}
			}
			
			// When track 1 gave nothing or a number starting "0000", the text between the first
			// ';' and the following '=' is used instead.
			if ((accountNumber == null) || (accountNumber.length() == 0) || (accountNumber.startsWith("0000"))) {
				endBrace = cardData.indexOf(';');
				if (endBrace > -1) {
					start = endBrace + 1;
					endBrace = cardData.indexOf('=', start);
					if (endBrace > start) {
						accountNumber = cardData.substring(start, endBrace);
					}
				}
				
				// For these leading digits the number is rebuilt from the text after the first '='
				// in the whole string. Example: ";1200123456=123456789012?" has '=' at 11, so
				// start is 12, the limit is 21 and '?' at 24 is cut back to 21; the result is
				// "1201000" + "123456789" = "1201000123456789".
				if (accountNumber.startsWith("1200") || accountNumber.startsWith("1201") || accountNumber.startsWith("1205") || accountNumber.startsWith("3101") || accountNumber.startsWith("3103") || accountNumber.startsWith("3104") || accountNumber.startsWith("3105") || accountNumber.startsWith("5100") || accountNumber.startsWith("2001") || accountNumber.startsWith("2002")) {
					index = cardData.indexOf("=");
					if (index > -1) {
						start = index + 1;
						endBrace = cardData.indexOf("?", start);
						// Requires at least one character between '=' and the next '?'; otherwise
						// the number found so far is kept.
						if (start < endBrace) {
							// At most 9 characters after the '='
							index += 10;
							if (endBrace > index) {
								endBrace = index;
							}
							
							accountNumber = "1201000" + cardData.substring(start, endBrace);
						}
					}
				}
			}
		}

		// Extract the AccountNumber for a Track2 read
		if (track == ';') {
			// Track 2 data starts with ';' and the number ends at the first '=';
			// ";1234567890=2512101?" gives "1234567890".
			endBrace = cardData.indexOf(';');
			if (endBrace > -1) {
				start = endBrace + 1;
				endBrace = cardData.indexOf('=', start);
				if (endBrace > start) {
					accountNumber = cardData.substring(start, endBrace);
				}
			}

			// Same fallback as in the track 1 branch, reading the identical ';'...'=' span.
			if ((accountNumber == null) || (accountNumber.length() == 0) || (accountNumber.startsWith("0000"))) {
				endBrace = cardData.indexOf(';');
				if (endBrace > -1) {
					start = endBrace + 1;
					endBrace = cardData.indexOf('=', start);
					if (endBrace > start) {
						accountNumber = cardData.substring(start, endBrace);
					}
				}

				// Unlike the track 1 branch, only the "1201" prefix triggers the rebuild here,
				// with the same 9-character cap and "1201000" prefix.
				if (accountNumber.startsWith("1201")) {
					index = cardData.indexOf("=");
					if (index > -1) {
						start = index + 1;
						endBrace = cardData.indexOf("?", start);
						if (start < endBrace) {
							// At most 9 characters after the '='
							index += 10;
							if (endBrace > index) {
								endBrace = index;
							}
							
							accountNumber = "1201000" + cardData.substring(start, endBrace);
						}
					}
				}
			}
		}
		return accountNumber;
	}

	/**
	 * Returns the expiry as MMYY, swapping the YYMM digits stored on the card, or "" when it
	 * cannot be found. Uses the same leading-byte skip as parseCardNumber.
	 */
	public String parseExpiration(String cardData) {
		char track = cardData.charAt(0);
		if (track < 33) {
			track = cardData.charAt(1);
		}

		int end, beginBrace, endBrace;
		String expiration = "";

		// Extract the Expiration for a Track1 read
		if ((track == (char) 37) || (track == 'E')) {
			// Track 1: the four digits after the second '^' are YYMM. For "%B1234^DOE/J^2512101?"
			// they are "2512", and the result is "12" + "25" = "1225".
			beginBrace = cardData.indexOf('^');
			if (beginBrace > -1) {
				end = cardData.indexOf('^', beginBrace + 1);

				if (end > -1) {
					beginBrace = end + 1;
					endBrace = end + 5;

					// endBrace must be strictly inside the string, so at least one character has
					// to follow the four expiry digits.
					if (endBrace < cardData.length()) {
						expiration = cardData.substring(endBrace - 2, endBrace) + cardData.substring(beginBrace, endBrace - 2);
					}
				}
			}
		}

		// Extract the Expiration for a Track2 read
		if (track == ';') {
			// Track 2: the four digits after the first '=' are YYMM, so ";1234=2512101?" gives
			// "1225".
			endBrace = cardData.indexOf('=');
			if (endBrace > -1) {
				beginBrace = endBrace + 1;
				endBrace = endBrace + 5;

				if (endBrace < cardData.length()) {
					expiration = cardData.substring(endBrace - 2, endBrace) + cardData.substring(beginBrace, endBrace - 2);
				}
			}
		}
		return expiration;
	}

	/**
	 * Returns the name between the first and second '^' of a track 1 string; any other format,
	 * including keyed XML, yields "".
	 */
	public String parseCardholder(String cardData) {
		char track = cardData.charAt(0);
		if (track < 33) {
			track = cardData.charAt(1);
		}

		int startBrace;
		int endBrace;
		String cardholder = "";

		// Extract the Cardholder for a Track1 read
		if ((track == (char) 37) || (track == 'E')) {
			startBrace = cardData.indexOf('^');
			if (startBrace > -1) {
				startBrace++;
				// The search starts one character past the name's first character, and the
				// endBrace > startBrace test also rejects the -1 returned when there is no second
				// '^'. "%B123^DOE/J^2512" gives "DOE/J".
				endBrace = cardData.indexOf('^', startBrace + 1);

				if ((endBrace < cardData.length()) && (endBrace > startBrace)) {
					cardholder = cardData.substring(startBrace, endBrace);
				}
			}
		}
		return cardholder;
	}

	/**
	 * Returns the text between the first ';' and the next '?', without those two characters, so
	 * "%B...?;1234=2512?" gives "1234=2512". When either is missing the input comes back
	 * unchanged.
	 */
	public String parseTrack2(String cardData) {
		int startBrace = cardData.indexOf(';');
		if (startBrace >= 0) {
			startBrace++;
			int endBrace = cardData.indexOf('?', startBrace);

			if (endBrace > startBrace) {
				cardData = cardData.substring(startBrace, endBrace);
			}
		}
		return cardData;
	}


	/**
	 * True only for raw reader strings whose first character (or second, after a leading byte) is
	 * '%', 'E' or ';'. Keyed XML begins with '<' and so returns false. Empty input throws from
	 * charAt.
	 */
	public boolean isSwipe(String cardData) {
		char track = cardData.charAt(0);
		if (track < 33) {
			track = cardData.charAt(1);
		}

		return ((track == (char) 37) || (track == 'E') || (track == ';'));
	}

	/**
	 * Mod-10 check: walking the digits from the right, positions 0, 2, 4... are added as they are,
	 * and every other digit is doubled, with 9 taken off when the digit is 5 or more, which folds
	 * a two-digit double such as 14 into 5. For "79927398713" the two sums are 42 and 28, and 70 %
	 * 10 == 0, so it passes. Numbers starting "1201" are accepted without the check. An empty
	 * string sums to 0 and also passes.
	 */
	public boolean validateCreditCardNumber(String number) {
		if (number.startsWith("1201")) {
			return true;
		}

		String reverse = new StringBuffer(number).reverse().toString();
		int sum1 = 0;
		int sum2 = 0;

		for (int i = 0; i < reverse.length(); i++) {
			int current = Character.digit(reverse.charAt(i), 10);
			if (i % 2 == 0) { // even digit position - add this one
				sum1 += current;
			} else {  // odd position, double & add
				sum2 += current * 2;
				if (current >= 5) {
					sum2 -= 9;
				}
			}
		}

		return (sum1 + sum2) % 10 == 0;
	}

	/**
	 * Takes MMYY. Any other length counts as expired, and non-digit text throws
	 * NumberFormatException. The card stays valid through the whole expiry month; for "0330"
	 * exYear is 2030 and exMonth is 3, so it is not expired until curYear passes 2030 or curMonth
	 * passes 3 within 2030.
	 */
	public boolean isExpired(String expiration) {
		if (expiration.length() != 4) {
			return true;
		}

		String month = expiration.substring(0, 2);
		String year = expiration.substring(2);

		// A two-digit year is always placed in the 2000s.
		int exYear = Integer.parseInt(year) + 2000;
		int exMonth = Integer.parseInt(month);

		GregorianCalendar now = new GregorianCalendar();
		int curYear = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1 to compare with the card's 1–12 month.
		int curMonth = now.get(Calendar.MONTH) + 1;

		if (curYear > exYear) {
			return true;
		}

		if (curYear == exYear) {
			return curMonth > exMonth;
		}

		return false;
	}

	/**
	 * Accepts either raw track data or XML carrying a CardNumber element. Returns a fragment with
	 * the masked number, a code, the tender type and the matched name. The code is
	 * UNKNOWN_CARD_TYPE when no prefix matches, TENDER_CODE_NOT_FOUND when the name has no tender,
	 * INVALID_CARD_NUMBER when a type "D" tender's number fails the mod-10 check, and otherwise
	 * the tender's code.
	 */
	@Override
	public String getCardType(String trackOrXML) {
		int i = 0;
		String cardCode = "UNKNOWN_CARD_TYPE";
		String cardType = "";
		String tenderType = "";

		// Extract the CardType for the track data
		boolean found = false;
		// XML input starts with '<', which parseCardNumber does not recognise, so it returns ""
		// and the CardNumber element is read instead.
		String cardNumber = parseCardNumber(trackOrXML);
		if (cardNumber.isEmpty()) {
			cardNumber = Utility.getElement("CardNumber", trackOrXML);
		}
		int length = cardNumber.length();

		// Numbers of two characters or fewer skip every lookup and come back as UNKNOWN_CARD_TYPE
		// with an empty type.
		if (length > 2) {
			int size = cardTypes.size();

			for (int j = 0; !found && j < size; j++) {
				CardRange cardRange = (CardRange) cardTypes.get(j);

				length = cardRange.number.length();

				// The prefix must be strictly shorter than the number. For "4111111111111111" the
				// loop tries each entry in order until one such as "4" matches, and stops there
				// because found ends the loop.
				if (length < cardNumber.length()) {
					String prefix = cardNumber.substring(0, length);
					if (prefix.equalsIgnoreCase(cardRange.number)) {
						found = true;
						cardType = cardRange.name;
						cardCode = cardType;
					}
				}
			}

			// Find the tender code for this cardcode.
			if (found) {
				// A tender matches if its cardType equals the card name, ignoring case, or, for
				// "Gift Card", if its tenderType is "G". The first match replaces cardCode with
				// the tender's code, and later tenders are ignored because found stays true.
				POSDataContainer tenderCodes = core.getTenderCodesList();
				size = tenderCodes.size();
				found = false;

				for (i = 0; i < size; i++) {
					TenderCode tenderCode = (TenderCode) tenderCodes.get(i);
					if (!found) {
						if (cardCode.equalsIgnoreCase("Gift Card")) {
							if (tenderCode.tenderType.equalsIgnoreCase("G")) {
								found = true;
								cardCode = tenderCode.code;
								tenderType = tenderCode.tenderType;
								
								continue;
							}
						}
					}
					if (!found) {
						if ((tenderCode.cardType != null) && (tenderCode.cardType.equalsIgnoreCase(cardCode))) {
							found = true;
							cardCode = tenderCode.code;
							tenderType = tenderCode.tenderType;
						}
					}
				}

				// The mod-10 check runs only for tenders of type "D"; other types accept any
				// digits the prefix matched.
				if (found) {
					if (tenderType.equalsIgnoreCase("D")) {
						if (!validateCreditCardNumber(cardNumber)) {
							cardCode = "INVALID_CARD_NUMBER";
						}
					}
				} else {
					cardCode = "TENDER_CODE_NOT_FOUND";
				}
			}
		}

		// A number that was never found appears as an empty CardNumber element, since
		// maskCardNumber returns short input unchanged.
		return "<CardNumber>" + maskCardNumber(cardNumber) + "</CardNumber><Code>" + cardCode + "</Code><TenderType>" + tenderType + "</TenderType><Type>" + cardType + "</Type>";
	}

	// Returns the CardType information for the EMV card type passed in
	// as the parameter.  Will load the card types file, if it has not
	// already been loaded
	@Override
	public String getEMVCardTypeInfo(String emvCardType) {
		// Unlike getCardType, the match is an exact, case-insensitive comparison of the whole EMV
		// type string, and there is a Visa fallback when no tender is found.
		boolean found = false;
		String cardCode = "UNKNOWN_CARD_TYPE";
		String cardType = "";
		String tenderType = "";

		// Read once: even an empty result leaves a non-null list, so the file is not read again
		// while this object lives.
		if (emvCardTypes == null) {
			emvCardTypes = new ArrayList();
			File dir = new File(Environment.getExternalStorageDirectory() + "/zenverel");

			dir.mkdirs();
			String path = dir + "/EMVCardTypes.cfg";
			File file = new File(path);
			
			String xml = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/EMVCardTypes.cfg");
			// Each CardType element supplies its Name and EMVCardType children, kept in file order
			// so the first duplicate wins.
			Vector elementList = Utility.getElementList("CardType", xml);

			int size = elementList.size();
			for (int i = 0; i < size; i++) {
				xml = (String) elementList.get(i);

				EMVCardRange emvCardRange = new EMVCardRange();

				emvCardRange.name = Utility.getElement("Name", xml);
				emvCardRange.emvCardType = Utility.getElement("EMVCardType", xml);
				emvCardTypes.add(emvCardRange);
			}
		}

		// Extract the CardType for the card type data
		int size = emvCardTypes.size();

		// found stops the scan at the first row whose type equals the argument, ignoring case;
		// with no match the reply keeps UNKNOWN_CARD_TYPE and empty type fields.
		for (int j = 0; !found && j < size; j++) {
			EMVCardRange emvCardRange = (EMVCardRange) emvCardTypes.get(j);

			if (emvCardRange.emvCardType.equalsIgnoreCase(emvCardType)) {
				found = true;
				cardType = emvCardRange.name;
				cardCode = cardType;
			}
		}

		// Find the tender code for this cardcode.
		if (found) {
			// Same scan as getCardType, with one more rule: a "Debit" name takes the first tender
			// of type "B". The continue skips the remaining checks for that tender once it has
			// matched.
			POSDataContainer tenderCodes = core.getTenderCodesList();
			size = tenderCodes.size();
			found = false;

			for (int i = 0; i < size; i++) {
				TenderCode tenderCode = (TenderCode) tenderCodes.get(i);
				if (!found) {
					if (cardCode.equalsIgnoreCase("Gift Card")) {
						if (tenderCode.tenderType.equalsIgnoreCase("G")) {
							found = true;
							cardCode = tenderCode.code;
							tenderType = tenderCode.tenderType;
							
							continue;
						}
					}
				}
				if (!found) {
					if (cardCode.equalsIgnoreCase("Debit")) {
						if (tenderCode.tenderType.equalsIgnoreCase("B")) {
							found = true;
							cardCode = tenderCode.code;
							tenderType = tenderCode.tenderType;
							
							continue;
						}
					}
				}
				if (!found) {
					if ((tenderCode.cardType != null) && (tenderCode.cardType.equalsIgnoreCase(cardCode))) {
						found = true;
						cardCode = tenderCode.code;
						tenderType = tenderCode.tenderType;
					}
				}
			}
			// With no matching tender, the lookup is logged and core's "VI" tender code is used;
			// cardType still reports the EMV table name. If core has no "VI" either, the code
			// becomes TENDER_CODE_NOT_FOUND and tenderType stays "".
			if (!found) {
				core.addToLog("Tender Code was not found for " + emvCardType + " - defaulting to Visa (VI)");
				TenderCode tenderCode = core.getTenderCode("VI");
				if (tenderCode != null) {
					cardCode = tenderCode.code;
					tenderType = tenderCode.tenderType;
				} else {
					core.addToLog("Default Visa (VI) Tender Code was not found");
					cardCode = "TENDER_CODE_NOT_FOUND";
				}
			}
		}

		// No CardNumber element here, because only a type string is passed in.
		return "<Code>" + cardCode + "</Code><TenderType>" + tenderType + "</TenderType><Type>" + cardType + "</Type>";
	}
	
	/**
	 * Replaces all but the last four characters with '0': "1234567890" becomes "0000007890".
	 * Strings of four or fewer characters come back unchanged.
	 */
	public String zeroCardNumber(String raw) {
		int length = raw.length() - 4;

		if (length <= 0) {
			return raw;
		}

		String masked = "";

		for (int i = 0; i < length; i++) {
			masked += "0";
		}

		masked += raw.substring(length);

		return masked;
	}

	/**
	 * Same as zeroCardNumber but fills with 'X': "1234567890" becomes "XXXXXX7890".
	 */
	public String maskCardNumber(String raw) {
		int length = raw.length() - 4;

		if (length <= 0) {
			return raw;
		}

		String masked = "";

		for (int i = 0; i < length; i++) {
			masked += "X";
		}

		masked += raw.substring(length);

		return masked;
	}

	public int getType() {
		// CARDS_HANDLER is a constant from the implemented interfaces and identifies this object's
		// kind to the server.
		return CARDS_HANDLER;
	}

	/**
	 * Needs a non-null cards, so it only works after loadCards has succeeded; the user and
	 * password are read fresh from cards.config on each call.
	 */
	@Override
	public String getCredentials() {
		String xml = "<User>" + cards.config.getUser() + "</User>";
		xml += "<Password>" + cards.config.getPassword() + "</Password>";
		return xml;
	}
	
	@Override
	public String processCard(String cardData, double amount, String user, String ticket, boolean host, String laneSource) {
		// Picks a command, builds the request from swipe or keyed data, sends it, then appends
		// card number, expiry and holder elements after the processor's reply. A negative amount
		// is sent as its absolute value with command 2; otherwise host selects 4 and the default
		// is 1. The -0.0001 threshold keeps tiny negative rounding noise on the positive side.
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		boolean voidTran = false;
		String xmlInput = "";
		String xmlResults = "ERROR";
		String manual = "0";
		String expiration = "";
		String accountNumber = "";
		String cardholder = "";
		boolean swipe = false;
		RequestProcessor processor;

		try {
			swipe = isSwipe(cardData);
			// MANUAL_FLAG is "1" for swiped data and "0" for keyed data.
			if (swipe) {
				manual = "1";
			}

			// Build the request
			xmlInput = "<XML_FILE>\n";
			xmlInput += "  <XML_REQUEST>\n";
			xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
			xmlInput += "    <COMMAND>1</COMMAND>\n";
			
			// Rewrites the header from scratch rather than appending, so the negative-amount block
			// below can in turn replace it; negative amounts therefore win over host.
			if (host) {
				xmlInput = "<XML_FILE>\n";
				xmlInput += "  <XML_REQUEST>\n";
				xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
				xmlInput += "    <COMMAND>4</COMMAND>\n";
			}
			
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				voidTran = true;
				xmlInput = "<XML_FILE>\n";
				xmlInput += "  <XML_REQUEST>\n";
				xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
				xmlInput += "    <COMMAND>2</COMMAND>\n";
			}
			
			if (swipe) {
				// On this branch expiration is still "", so EXP_DATE goes out empty and
				// CARD_EXPIRY is empty in the reply; TRACK_DATA carries the ';'...'?' span.
				accountNumber = parseCardNumber(cardData);
				if (accountNumber.startsWith("1201")) {
					xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
					xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
					xmlInput += "    <MANUAL_FLAG>" + manual + "</MANUAL_FLAG>\n";
					xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
					xmlInput += "    <TRACK_DATA>" + parseTrack2(cardData) + "</TRACK_DATA>\n";
					xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
					xmlInput += "    <MCSN>" + user + "</MCSN>\n";
					xmlInput += "    <LaneID>" + getLaneId(laneSource) + "</LaneID>\n";
					xmlInput += "  </XML_REQUEST>\n";
					xmlInput += "</XML_FILE>\n";
					
					processor = new RequestProcessor(cards, "");
					xmlResults = processor.process(xmlInput);
				} else {
					// Other swiped numbers carry the parsed MMYY expiry and skip the mod-10 and
					// expiry checks.
					expiration = parseExpiration(cardData);

					// Swiped cards are processed without validation
					xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
					xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
					xmlInput += "    <MANUAL_FLAG>" + manual + "</MANUAL_FLAG>\n";
					xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
					xmlInput += "    <TRACK_DATA>" + parseTrack2(cardData) + "</TRACK_DATA>\n";
					xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
					xmlInput += "    <MCSN>" + user + "</MCSN>\n";
					xmlInput += "    <LaneID>" + getLaneId(laneSource) + "</LaneID>\n";
					xmlInput += "  </XML_REQUEST>\n";
					xmlInput += "</XML_FILE>\n";
					processor = new RequestProcessor(cards, "");
					xmlResults = processor.process(xmlInput);
				}
			} else {
				// Keyed data arrives as XML; missing elements come back as whatever
				// Utility.getElement gives for an absent tag.
				accountNumber = Utility.getElement("CardNumber", cardData);
				expiration = Utility.getElement("Expiry", cardData);
				cardholder = Utility.getElement("CardHolder", cardData);
				
				// Validate and Process the transaction
				if (validateCreditCardNumber(accountNumber)) {
					// "1201" numbers pass validateCreditCardNumber unconditionally and skip the
					// expiry test. Their first four characters are then dropped before sending, so
					// "1201000123456789" goes out as "000123456789", and that shorter form is also
					// what CARD_NUMBER shows.
					if ((accountNumber.startsWith("1201")) || (!isExpired(expiration))) {
						if (accountNumber.startsWith("1201")) {
							accountNumber = accountNumber.substring(4, (accountNumber.length()));
						}
						
						xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
						xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
						xmlInput += "    <MANUAL_FLAG>" + manual + "</MANUAL_FLAG>\n";
						xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
						xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
						xmlInput += "    <MCSN>" + user + "</MCSN>\n";
						xmlInput += "    <LaneID>" + getLaneId(laneSource) + "</LaneID>\n";
						xmlInput += "  </XML_REQUEST>\n";
						xmlInput += "</XML_FILE>\n";
						processor = new RequestProcessor(cards, "");
						xmlResults = processor.process(xmlInput);
					} else {
						// Rejections are built locally and returned at once, without a processor
						// call and without the card-number, expiry and holder elements added
						// below.
						xmlResults = "<XML_FILE>\n   <XML_REQUEST>\n";
						xmlResults += "       <RESULT>NOT APPROVED</RESULT>\n";
						xmlResults += "       <AUTH_CODE>EXPIRED CARD</AUTH_CODE>\n";
						xmlResults += "    </XML_REQUEST>\n";
						xmlResults += "</XML_FILE>\n";
						return xmlResults;
					}
				} else {
					xmlResults = "<XML_FILE>\n   <XML_REQUEST>\n";
					xmlResults += "       <RESULT>NOT APPROVED</RESULT>\n";
					xmlResults += "       <AUTH_CODE>INVALID CARD NUMBER</AUTH_CODE>\n";
					xmlResults += "    </XML_REQUEST>\n";
					xmlResults += "</XML_FILE>\n";
					return xmlResults;
				}
			}

			// Add to XML Results
			if (((!voidTran) && (cards.config.getGratuity())) || (cards.config.isSHVA_WS())) {
				xmlResults += "<CARD_NUMBER>" + zeroCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			} else {
				xmlResults += "<CARD_NUMBER>" + maskCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			}
			
			xmlResults += "<CARD_EXPIRY>" + expiration + "</CARD_EXPIRY>\n";
			// Swiped data supplies the name from track 1; keyed data supplies the CardHolder
			// element read earlier.
			if (swipe) {
				xmlResults += "<CARD_HOLDER>" + parseCardholder(cardData) + "</CARD_HOLDER>\n";
			} else {
				xmlResults += "<CARD_HOLDER>" + cardholder + "</CARD_HOLDER>\n";
			}
		} catch (Exception ex) {
			// After an exception the method returns whatever xmlResults held: "ERROR" if the
			// failure came before the processor replied, or the reply with any elements appended
			// so far.
			core.raiseException(ex);
		}

		return xmlResults;
	}

	@Override
	public String getBatchSummary() {
		try {
			// Command 95 with no other fields; a failure is reported to core and the fixed error
			// string below is returned.
			String xml = "<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>95</COMMAND>\n  </XML_REQUEST>\n</XML_FILE>\n";
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);
			
			return xml;
		} catch (Exception ex) {
			core.raiseException(ex);
		}
		
		return "<RESULT>ERROR: getBatchSummary</RESULT>";
	}

	@Override
	public String getBatchSummary(String tranDate, String referenceNumber) {
		try {
			// Same command 95 request, narrowed by the given transmit date and reference number.
			String xml = "<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>95</COMMAND>\n";
			xml += "    <TRANSMIT_DATE>" + tranDate + "</TRANSMIT_DATE>\n";
			xml += "    <REFERENCE_NUMBER>" + referenceNumber + "</REFERENCE_NUMBER>\n";
			xml += "  </XML_REQUEST>\n</XML_FILE>\n";
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);
			
			return xml;
		} catch (Exception ex) {
			core.raiseException(ex);
		}
		
		return "<RESULT>ERROR: getBatchSummary</RESULT>";
	}
	
	@Override
	public String closeBatch(String batchSummary) {
		try {
			// Cuts the summary down to the span from "<BatchNo>" through the end of
			// "</DebitReturnAmount>"; when the closing tag is missing or comes first, it keeps
			// everything from "<BatchNo>" on, and with no "<BatchNo>" it leaves the summary
			// untouched.
			if ((batchSummary != null) && (batchSummary.length() > 0)) {
				int batchNoPos = batchSummary.indexOf("<BatchNo>");				
				if (batchNoPos > -1) {
					int debitReturnPos = batchSummary.indexOf("</DebitReturnAmount>");
					if (debitReturnPos > batchNoPos) {
						int len = "</DebitReturnAmount>".length();

						// When the closing tag runs to the very end of the string, the full length
						// is used as the end index, which gives the same span.
						if ((debitReturnPos + len) >= batchSummary.length()) {
							len = batchSummary.length();
						} else {
							len += debitReturnPos;
						}

						batchSummary = batchSummary.substring(batchNoPos, len);
					} else {
						batchSummary = batchSummary.substring(batchNoPos);
					}
				}
			}
			
			// The trimmed summary is embedded as-is inside BATCHSUMMARY with command 96.
			String xml = "<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>96</COMMAND>\n";
			xml += "    <BATCHSUMMARY>" + batchSummary + "</BATCHSUMMARY>\n";
			xml += "  </XML_REQUEST>\n";
			xml += "</XML_FILE>\n";
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);
			
			return xml;
		} catch (Exception ex) {
			core.raiseException(ex);
		}
		
		return "<RESULT>ERROR: closeBatch</RESULT>";
	}

	
	@Override
	public String processVoid(String cardNo, double amount, String user, String ticket, String reference, String recordData, String laneSource) {
		// Sends command 3 with reference used as both TROUTD and REFERENCE. The amount is
		// formatted with its sign kept, so -5 goes out as "-5.00"; nothing is appended to the
		// processor's reply.
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		try {
			// These three values come from the stored record of the earlier transaction and are
			// copied into the request under the same tag names.
			String acqRefData = Utility.getElement("AcqRefData", recordData);
			String processData = Utility.getElement("ProcessData", recordData);
			String recordNo = Utility.getElement("RecordNo", recordData);

			String xmlInput = "<XML_FILE>\n";
			xmlInput += "  <XML_REQUEST>\n";
			xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
			xmlInput += "    <COMMAND>3</COMMAND>\n";
			xmlInput += "    <TROUTD>" + reference + "</TROUTD>\n";
			xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
			xmlInput += "    <REFERENCE>" + reference + "</REFERENCE>\n";
			xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
			xmlInput += "    <MCSN>" + user + "</MCSN>\n";

			// Copy the authcode to the void xml
			xmlInput += "    <AUTH_CODE>" + cardNo + "</AUTH_CODE>\n";

			// Add the AcqRefData, ProcessData and RecordNo from the record data
			xmlInput += "    <AcqRefData>" + acqRefData + "</AcqRefData>\n";
			xmlInput += "    <ProcessData>" + processData + "</ProcessData>\n";
			xmlInput += "    <RecordNo>" + recordNo + "</RecordNo>\n";

			// getLaneId pads or trims the lane to exactly three characters.
			xmlInput += "    <LaneID>" + getLaneId(laneSource) + "</LaneID>\n";

			xmlInput += "  </XML_REQUEST>\n";
			xmlInput += "</XML_FILE>\n";

			RequestProcessor requestProcessor = new RequestProcessor(cards, "");

			xmlInput = requestProcessor.process(xmlInput);
			return xmlInput;
		} catch (Exception ex) {
			core.raiseException(ex);
		}

		return "ERROR";
	}

	@Override
	public String processDebitCard(String keySerial, String pinBlock, String track2Data, double amount, String user, String ticket) {
		// Sends command 41, or 42 with the absolute value for a negative amount, with the key
		// serial number and PIN block passed through untouched. MANUAL_FLAG is fixed at "1" for
		// every request here.
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		String expiration = "";
		String result = "ERROR";

		try {
			String xmlInput = "<XML_FILE>\n";
			xmlInput += "  <XML_REQUEST>\n";
			xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
			xmlInput += "    <COMMAND>41</COMMAND>\n";

			boolean voidTran = false;
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				voidTran = true;

				xmlInput = "<XML_FILE>\n";
				xmlInput += "  <XML_REQUEST>\n";
				xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
				xmlInput += "    <COMMAND>42</COMMAND>\n";
			}
			
			String accountNumber = parseCardNumber(track2Data);
			expiration = parseExpiration(track2Data);

			xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
			xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
			xmlInput += "    <MANUAL_FLAG>1</MANUAL_FLAG>\n";
			xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
			xmlInput += "    <TRACK_DATA>" + parseTrack2(track2Data) + "</TRACK_DATA>\n";
			xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
			xmlInput += "    <KEY_SERIAL_NUM>" + keySerial + "</KEY_SERIAL_NUM>\n";
			xmlInput += "    <PIN_BLOCK>" + pinBlock + "</PIN_BLOCK>\n";
			xmlInput += "    <MCSN>" + user + "</MCSN>\n";
			xmlInput += "  </XML_REQUEST>\n";
			xmlInput += "</XML_FILE>\n";

			RequestProcessor requestProcessor = new RequestProcessor(cards, "");

			result = requestProcessor.process(xmlInput);
			// Negative amounts get an X-masked number and others a zero-filled one. On an
			// exception result stays "ERROR" or the partly built reply.
			if (voidTran) {
				result += "<CARD_NUMBER>" + maskCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			} else {
				result += "<CARD_NUMBER>" + zeroCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			}
			
			result += "<CARD_EXPIRY>" + expiration + "</CARD_EXPIRY>\n";
			result += "<CARD_HOLDER>" + parseCardholder(track2Data) + "</CARD_HOLDER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
		}

		return result;
	}

	@Override
	public String processEBTCard(String keySerial, String pinBlock, String track2Data, double amount, String user, String ticket) {
		// Same layout as processDebitCard, with command 62, or 63 for a negative amount sent as
		// its absolute value.
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		String expiration = "";
		String result = "ERROR";

		try {
			String xmlInput = "<XML_FILE>\n";
			xmlInput += "  <XML_REQUEST>\n";
			xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
			xmlInput += "    <COMMAND>62</COMMAND>\n";

			boolean voidTran = false;
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				voidTran = true;

				xmlInput = "<XML_FILE>\n";
				xmlInput += "  <XML_REQUEST>\n";
				xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
				xmlInput += "    <COMMAND>63</COMMAND>\n";
			}
			
			String accountNumber = parseCardNumber(track2Data);
			expiration = parseExpiration(track2Data);

			xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
			xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
			xmlInput += "    <MANUAL_FLAG>1</MANUAL_FLAG>\n";
			xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
			xmlInput += "    <TRACK_DATA>" + parseTrack2(track2Data) + "</TRACK_DATA>\n";
			xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
			xmlInput += "    <KEY_SERIAL_NUM>" + keySerial + "</KEY_SERIAL_NUM>\n";
			xmlInput += "    <PIN_BLOCK>" + pinBlock + "</PIN_BLOCK>\n";
			xmlInput += "    <MCSN>" + user + "</MCSN>\n";
			xmlInput += "  </XML_REQUEST>\n";
			xmlInput += "</XML_FILE>\n";

			RequestProcessor requestProcessor = new RequestProcessor(cards, "");

			result = requestProcessor.process(xmlInput);
			if (voidTran) {
				result += "<CARD_NUMBER>" + maskCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			} else {
				result += "<CARD_NUMBER>" + zeroCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			}
			
			result += "<CARD_EXPIRY>" + expiration + "</CARD_EXPIRY>\n";
			result += "<CARD_HOLDER>" + parseCardholder(track2Data) + "</CARD_HOLDER>\n";

		} catch (Exception ex) {
			core.raiseException(ex);
		}

		return result;
	}

	@Override
	public String processCardIL(String cardData, double amount, String chargeType, String cardCvv, String cardId, int numPayments, double initPayment, double payment, String user, String ticket) {
		// Follows processCard without the host command or LaneID, and adds charge type, CVV, ID
		// and the payment fields to each request that reaches the processor. The command is 1, or
		// 2 with the absolute value for a negative amount.
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		boolean voidTran = false;
		String xmlInput = "";
		String xmlResults = "ERROR";
		String manual = "0";
		String expiration = "";
		String accountNumber = "";
		boolean swipe = false;
		RequestProcessor processor;

		try {
			swipe = isSwipe(cardData);
			if (swipe) {
				manual = "1";
			}

			// Build the request
			xmlInput = "<XML_FILE>\n";
			xmlInput += "  <XML_REQUEST>\n";
			xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
			xmlInput += "    <COMMAND>1</COMMAND>\n";
			
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				voidTran = true;
				xmlInput = "<XML_FILE>\n";
				xmlInput += "  <XML_REQUEST>\n";
				xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
				xmlInput += "    <COMMAND>2</COMMAND>\n";
			}
			
			if (swipe) {
				accountNumber = parseCardNumber(cardData);
				// As in processCard, "1201" swipes go out with an empty EXP_DATE, and other swipes
				// carry the parsed MMYY expiry.
				if (accountNumber.startsWith("1201")) {
					xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
					xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
					xmlInput += "    <MANUAL_FLAG>" + manual + "</MANUAL_FLAG>\n";
					xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
					xmlInput += "    <CHARGE_TYPE>" + chargeType + "</CHARGE_TYPE>\n";
					xmlInput += "    <CARD_CVV>" + cardCvv + "</CARD_CVV>\n";
					xmlInput += "    <CARD_ID>" + cardId + "</CARD_ID>\n";
					// numPayments is written as a plain integer, and both payment amounts use the
					// two-decimal format, so 33.333 becomes "33.33".
					xmlInput += "    <NUMBER_PAYMENTS>" + numPayments + "</NUMBER_PAYMENTS>\n";
					xmlInput += "    <INITIAL_PAYMENT>" + dec.format(initPayment) + "</INITIAL_PAYMENT>\n";
					xmlInput += "    <PAYMENT_AMOUNT>" + dec.format(payment) + "</PAYMENT_AMOUNT>\n";
					xmlInput += "    <TRACK_DATA>" + parseTrack2(cardData) + "</TRACK_DATA>\n";
					xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
					xmlInput += "    <MCSN>" + user + "</MCSN>\n";
					xmlInput += "  </XML_REQUEST>\n";
					xmlInput += "</XML_FILE>\n";
					
					processor = new RequestProcessor(cards, "");
					xmlResults = processor.process(xmlInput);
				} else {
					expiration = parseExpiration(cardData);

					// Swiped cards are processed without validation
					xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
					xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
					xmlInput += "    <MANUAL_FLAG>" + manual + "</MANUAL_FLAG>\n";
					xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
					xmlInput += "    <CHARGE_TYPE>" + chargeType + "</CHARGE_TYPE>\n";
					xmlInput += "    <CARD_CVV>" + cardCvv + "</CARD_CVV>\n";
					xmlInput += "    <CARD_ID>" + cardId + "</CARD_ID>\n";
					xmlInput += "    <NUMBER_PAYMENTS>" + numPayments + "</NUMBER_PAYMENTS>\n";
					xmlInput += "    <INITIAL_PAYMENT>" + dec.format(initPayment) + "</INITIAL_PAYMENT>\n";
					xmlInput += "    <PAYMENT_AMOUNT>" + dec.format(payment) + "</PAYMENT_AMOUNT>\n";
					xmlInput += "    <TRACK_DATA>" + parseTrack2(cardData) + "</TRACK_DATA>\n";
					xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
					xmlInput += "    <MCSN>" + user + "</MCSN>\n";
					xmlInput += "  </XML_REQUEST>\n";
					xmlInput += "</XML_FILE>\n";
					processor = new RequestProcessor(cards, "");
					xmlResults = processor.process(xmlInput);
				}
			} else {
				accountNumber = Utility.getElement("CardNumber", cardData);
				expiration = Utility.getElement("Expiry", cardData);
				
				// Validate and Process the transaction
				if (validateCreditCardNumber(accountNumber)) {
					// "1201" numbers skip the expiry test and lose their first four characters
					// before sending, as in processCard.
					if ((accountNumber.startsWith("1201")) || (!isExpired(expiration))) {
						if (accountNumber.startsWith("1201")) {
							accountNumber = accountNumber.substring(4, (accountNumber.length()));
						}
						
						xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
						xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
						xmlInput += "    <MANUAL_FLAG>" + manual + "</MANUAL_FLAG>\n";
						xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
						xmlInput += "    <CHARGE_TYPE>" + chargeType + "</CHARGE_TYPE>\n";
						xmlInput += "    <CARD_CVV>" + cardCvv + "</CARD_CVV>\n";
						xmlInput += "    <CARD_ID>" + cardId + "</CARD_ID>\n";
						xmlInput += "    <NUMBER_PAYMENTS>" + numPayments + "</NUMBER_PAYMENTS>\n";
						xmlInput += "    <INITIAL_PAYMENT>" + dec.format(initPayment) + "</INITIAL_PAYMENT>\n";
						xmlInput += "    <PAYMENT_AMOUNT>" + dec.format(payment) + "</PAYMENT_AMOUNT>\n";
						xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
						xmlInput += "    <MCSN>" + user + "</MCSN>\n";
						xmlInput += "  </XML_REQUEST>\n";
						xmlInput += "</XML_FILE>\n";
						processor = new RequestProcessor(cards, "");
						xmlResults = processor.process(xmlInput);
					} else {
						xmlResults = "<XML_FILE>\n   <XML_REQUEST>\n";
						xmlResults += "       <RESULT>NOT APPROVED</RESULT>\n";
						xmlResults += "       <AUTH_CODE>EXPIRED CARD</AUTH_CODE>\n";
						xmlResults += "    </XML_REQUEST>\n";
						xmlResults += "</XML_FILE>\n";
						return xmlResults;
					}
				} else {
					xmlResults = "<XML_FILE>\n   <XML_REQUEST>\n";
					xmlResults += "       <RESULT>NOT APPROVED</RESULT>\n";
					xmlResults += "       <AUTH_CODE>INVALID CARD NUMBER</AUTH_CODE>\n";
					xmlResults += "    </XML_REQUEST>\n";
					xmlResults += "</XML_FILE>\n";
					return xmlResults;
				}
			}

			// Add to XML Results
			if (((!voidTran) && (cards.config.getGratuity())) || (cards.config.isSHVA_WS())) {
				xmlResults += "<CARD_NUMBER>" + zeroCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			} else {
				xmlResults += "<CARD_NUMBER>" + maskCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			}
			
			xmlResults += "<CARD_EXPIRY>" + expiration + "</CARD_EXPIRY>\n";
			// Keyed XML has no '^' fields, so parseCardholder gives "" here; unlike processCard,
			// the CardHolder element is not read.
			xmlResults += "<CARD_HOLDER>" + parseCardholder(cardData) + "</CARD_HOLDER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
		}

		return xmlResults;
	}

	@Override
	public String processChangeMerchantPassword(String oldPassword, String newPassword) {
		try {
			// Command 200 carrying both passwords; a failure is reported to core and "ERROR" is
			// returned.
			String xml = "<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>200</COMMAND>\n";
			xml += "    <OLD_PASSWORD>" + oldPassword + "</OLD_PASSWORD>\n";
			xml += "    <NEW_PASSWORD>" + newPassword + "</NEW_PASSWORD>\n";
			xml += "  </XML_REQUEST>\n</XML_FILE>\n";
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);
			
			return xml;
		} catch (Exception ex) {
			core.raiseException(ex);
		}
		
		return "ERROR";
	}

	@Override
	public Boolean getGratuity() {
		// Reads the flag from cards.config on each call, so cards must have been created by
		// loadCards.
		return cards.config.getGratuity();	
	}

	private String getLaneId(String laneSource) {
		// Removes all whitespace, then right-aligns to exactly three characters: "7" gives "007",
		// " 1 2 " gives "012", and "A 1234" gives "234". Null input throws.
		String laneId = laneSource.trim().replaceAll("\\s", "");
		int size = laneId.length();
		
		if (size == 3) {
			return laneId;
		} else if (size > 3) {
			return laneId.substring(size - 3);
		} else {
			laneId = "000" + laneId; 
			return laneId.substring(laneId.length() - 3);
		}
	}
	
	@Override
	public String processCheckPersonal(Check check, double amount, String user, String ticket) {
		// Command 110, or 112 with the absolute value for a negative amount. With no Cards
		// instance it returns "ERROR" without building anything, and this method has no catch, so
		// processor exceptions reach the caller.
		StringBuilder sb = new StringBuilder("<XML_FILE>\n  <XML_REQUEST>\n");

		if (cards != null) {
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				sb.append("    <COMMAND>112</COMMAND>\n");
			} else {
				sb.append("    <COMMAND>110</COMMAND>\n");
			}

			sb.append("    <USER_ID>" + user + "</USER_ID>\n");
			// The check's own XML is inserted verbatim between USER_ID and TICKET_NUM.
			sb.append(check.toXml());
			sb.append("    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
			sb.append("    <TRANS_AMOUNT>" + decimal.format(amount) + "</TRANS_AMOUNT>\n");
			sb.append("  </XML_REQUEST>\n</XML_FILE>\n");

			String xml = sb.toString();
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);

			return xml;
		}
		
		return "ERROR";
	}

	@Override
	public String processCheckCorporate(Check check, double amount, String user, String ticket) {
		// Same as processCheckPersonal, with command 111, or 113 for a negative amount.
		StringBuilder sb = new StringBuilder("<XML_FILE>\n  <XML_REQUEST>\n");

		if (cards != null) {
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				sb.append("    <COMMAND>113</COMMAND>\n");
			} else {
				sb.append("    <COMMAND>111</COMMAND>\n");
			}

			sb.append("    <USER_ID>" + user + "</USER_ID>\n");
			sb.append(check.toXml());
			sb.append("    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
			sb.append("    <TRANS_AMOUNT>" + decimal.format(amount) + "</TRANS_AMOUNT>\n");
			sb.append("  </XML_REQUEST>\n</XML_FILE>\n");

			String xml = sb.toString();
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);

			return xml;
		}
		
		return "ERROR";
	}

	@Override
	public String processCheckPersonalAuthenticate(Check check, double amount, String user, String ticket) {
		// Command 114; the amount's sign is kept, so a negative value goes out with a minus.
		StringBuilder sb = new StringBuilder("<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>114</COMMAND>\n");

		if (cards != null) {
			sb.append("    <USER_ID>" + user + "</USER_ID>\n");
			sb.append(check.toXml());
			sb.append("    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
			sb.append("    <TRANS_AMOUNT>" + decimal.format(amount) + "</TRANS_AMOUNT>\n");
			sb.append("  </XML_REQUEST>\n</XML_FILE>\n");

			String xml = sb.toString();
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);

			return xml;
		}

		return "ERROR";
	}

	@Override
	public String processCheckWeb(Check check, double amount, String user, String ticket) {
		// Command 115, otherwise built like processCheckPersonalAuthenticate.
		StringBuilder sb = new StringBuilder("<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>115</COMMAND>\n");

		if (cards != null) {
			sb.append("    <USER_ID>" + user + "</USER_ID>\n");
			sb.append(check.toXml());
			sb.append("    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
			sb.append("    <TRANS_AMOUNT>" + decimal.format(amount) + "</TRANS_AMOUNT>\n");
			sb.append("  </XML_REQUEST>\n</XML_FILE>\n");

			String xml = sb.toString();
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);

			return xml;
		}

		return "ERROR";
	}

	@Override
	public String processCheckVoid(String user, String ticket, String reference) {
		// Command 116 carrying only the user, reference and ticket; "ERROR" when cards is null.
		StringBuilder sb = new StringBuilder("<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>116</COMMAND>\n");

		if (cards != null) {
			sb.append("    <USER_ID>" + user + "</USER_ID>\n");
			sb.append("    <REFERENCE>" + reference + "</REFERENCE>\n");
			sb.append("    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
			sb.append("  </XML_REQUEST>\n</XML_FILE>\n");

			String xml = sb.toString();
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);

			return xml;
		}

		return "ERROR";
	}

	@Override
	public String processVoidIL(int ticketId, Tender tender) {
		// Makes no processor call: it updates the stored tender through core with true and empty
		// strings, then returns a locally built APPROVED reply using the tender's responseData as
		// TROUTD and approval as AUTH_CODE.
		core.updateCreditCardTender(true, tender.cardNumber, tender.id, "", "");
		
		String xml = "<XML_FILE>\n  <XML_REQUEST>\n";
		xml += "    <TROUTD>" + tender.responseData + "</TROUTD>\n";
		xml += "    <RESULT>APPROVED</RESULT>\n";
		xml += "    <AUTH_CODE>" + tender.approval + "</AUTH_CODE>\n";
		xml += "  </XML_REQUEST>\n</XML_FILE>\n";
		
		return xml;
	}
	
	// Returns the CardType information for the Euro card type passed in
	// as the parameter.  Will load the card types file, if it has not
	// already been loaded
	@Override
	public String getEuroCardTypeInfo(String euroCardType) {
		// Same lookup as getEMVCardTypeInfo, including the Gift Card "G" and Debit "B" rules, but
		// without the "VI" fallback: an unmatched name ends as TENDER_CODE_NOT_FOUND.
		boolean found = false;
		String cardCode = "UNKNOWN_CARD_TYPE";
		String cardType = "";
		String tenderType = "";

		// Read once, as for the EMV table; the EuroCardType child gives the match key.
		if (euroCardTypes == null) {
			euroCardTypes = new ArrayList();

			File dir = new File(Environment.getExternalStorageDirectory() + "/zenverel");

			dir.mkdirs();
			String path = dir + "/EuroCardTypes.cfg";
			File file = new File(path);
			
			String xml = Utility.getXml(path);
			Vector elementList = Utility.getElementList("CardType", xml);

			int size = elementList.size();
			for (int i = 0; i < size; i++) {
				xml = (String) elementList.get(i);

				EuroCardRange euroCardRange = new EuroCardRange();

				euroCardRange.name = Utility.getElement("Name", xml);
				euroCardRange.euroCardType = Utility.getElement("EuroCardType", xml);
				euroCardTypes.add(euroCardRange);
			}
		}

		// Extract the CardType for the card type data
		int size = euroCardTypes.size();

		// Exact, case-insensitive comparison of the whole type string; the first match stops the
		// scan.
		for (int j = 0; !found && j < size; j++) {
			EuroCardRange euroCardRange = (EuroCardRange) euroCardTypes.get(j);

			if (euroCardRange.euroCardType.equalsIgnoreCase(euroCardType)) {
				found = true;
				cardType = euroCardRange.name;
				cardCode = cardType;
			}
		}

		// Find the tender code for this cardcode.
		if (found) {
			POSDataContainer tenderCodes = core.getTenderCodesList();
			size = tenderCodes.size();
			found = false;

			for (int i = 0; i < size; i++) {
				TenderCode tenderCode = (TenderCode) tenderCodes.get(i);
				if (!found) {
					if (cardCode.equalsIgnoreCase("Gift Card")) {
						if (tenderCode.tenderType.equalsIgnoreCase("G")) {
							found = true;
							cardCode = tenderCode.code;
							tenderType = tenderCode.tenderType;
							
							continue;
						}
					}
				}
				if (!found) {
					if (cardCode.equalsIgnoreCase("Debit")) {
						if (tenderCode.tenderType.equalsIgnoreCase("B")) {
							found = true;
							cardCode = tenderCode.code;
							tenderType = tenderCode.tenderType;
							
							continue;
						}
					}
				}
				if (!found) {
					if ((tenderCode.cardType != null) && (tenderCode.cardType.equalsIgnoreCase(cardCode))) {
						found = true;
						cardCode = tenderCode.code;
						tenderType = tenderCode.tenderType;
					}
				}
			}
			if (!found) {
				cardCode = "TENDER_CODE_NOT_FOUND";
			}
		}

		return "<Code>" + cardCode + "</Code><TenderType>" + tenderType + "</TenderType><Type>" + cardType + "</Type>";
	}

	@Override
	public String getRoomChargeGuests(String account) {
		String xml = "";
		
		try {
			// The ACCT_NUM line is built first and then wrapped in a command 84 request.
			xml = "    <ACCT_NUM>" + account + "</ACCT_NUM>\n";
			xml = "<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>84</COMMAND>\n" + xml + "  </XML_REQUEST>\n";
			xml += "</XML_FILE>\n";
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);
			
			return xml;
		} catch (Exception ex) {
			core.raiseException(ex);
		}
		
		return "<RESULT>ERROR: getRoomChargeGuests</RESULT>";
	}

	@Override
	public String processRoomCharge(String postingId, String guestName, String accountNumber, double amount, String ticket) {
		// Command 85 with posting ID, guest name, account and the two-decimal amount, sign kept;
		// "ERROR" when cards is null, and no catch here.
		StringBuilder sb = new StringBuilder("<XML_FILE>\n  <XML_REQUEST>\n    <COMMAND>85</COMMAND>\n");

		if (cards != null) {
			sb.append("    <POSTING_ID>" + postingId + "</POSTING_ID>\n");
			sb.append("    <GUEST_NAME>" + guestName + "</GUEST_NAME>\n");
			sb.append("    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n");
			sb.append("    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
			sb.append("    <TRANS_AMOUNT>" + decimal.format(amount) + "</TRANS_AMOUNT>\n");
			sb.append("  </XML_REQUEST>\n</XML_FILE>\n");

			String xml = sb.toString();
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);

			return xml;
		}

		return "ERROR";
	}

	@Override
	public String processPreAuthCapture(double amount, String recordNumber, String referenceNumber, String authorization, String ticketNumber, String managerId) {
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		
		try {
			// The manager ID goes in as USER_ID, and the body is built first, then wrapped, with
			// command 97. The amount keeps its sign.
			String xml = "    <USER_ID>" + managerId + "</USER_ID>\n";
			xml += "    <COMMAND>97</COMMAND>\n";
			xml += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
			xml += "    <RECORD_NUMBER>" + recordNumber + "</RECORD_NUMBER>\n";
			xml += "    <REFERENCE>" + referenceNumber + "</REFERENCE>\n";
			xml += "    <AUTH_CODE>" + authorization + "</AUTH_CODE>\n";
			xml += "    <TICKET_NUM>" + ticketNumber + "</TICKET_NUM>\n";
			
			xml = "<XML_FILE>\n  <XML_REQUEST>\n" + xml + "  </XML_REQUEST>\n</XML_FILE>\n"; 
			RequestProcessor rp = new RequestProcessor(cards, "");
			xml = rp.process(xml);
			
			return xml;
		} catch (Exception ex) {
			core.raiseException(ex);
		}

		return "ERROR";
	}

	@Override
	public String processEBTCash(String keySerial, String pinBlock, String track2Data, double amount, String user, String ticket) {
		// Same layout as processDebitCard, with command 61, or 74 for a negative amount sent as
		// its absolute value.
		DecimalFormat dec = new DecimalFormat("####0.00;-####0.00");
		String expiration = "";
		String result = "ERROR";

		try {
			String xmlInput = "<XML_FILE>\n";
			xmlInput += "  <XML_REQUEST>\n";
			xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
			xmlInput += "    <COMMAND>61</COMMAND>\n";

			boolean voidTran = false;
			if (amount < -0.0001) {
				amount = Math.abs(amount);
				voidTran = true;

				xmlInput = "<XML_FILE>\n";
				xmlInput += "  <XML_REQUEST>\n";
				xmlInput += "    <USER_ID>" + user + "</USER_ID>\n";
				xmlInput += "    <COMMAND>74</COMMAND>\n";
			}
			
			String accountNumber = parseCardNumber(track2Data);
			expiration = parseExpiration(track2Data);

			xmlInput += "    <ACCT_NUM>" + accountNumber + "</ACCT_NUM>\n";
			xmlInput += "    <EXP_DATE>" + expiration + "</EXP_DATE>\n";
			xmlInput += "    <MANUAL_FLAG>1</MANUAL_FLAG>\n";
			xmlInput += "    <TRANS_AMOUNT>" + dec.format(amount) + "</TRANS_AMOUNT>\n";
			xmlInput += "    <TRACK_DATA>" + parseTrack2(track2Data) + "</TRACK_DATA>\n";
			xmlInput += "    <TICKET_NUM>" + ticket + "</TICKET_NUM>\n";
			xmlInput += "    <KEY_SERIAL_NUM>" + keySerial + "</KEY_SERIAL_NUM>\n";
			xmlInput += "    <PIN_BLOCK>" + pinBlock + "</PIN_BLOCK>\n";
			xmlInput += "    <MCSN>" + user + "</MCSN>\n";
			xmlInput += "  </XML_REQUEST>\n";
			xmlInput += "</XML_FILE>\n";

			RequestProcessor requestProcessor = new RequestProcessor(cards, "");

			result = requestProcessor.process(xmlInput);
			// Negative amounts get an X-masked number and others a zero-filled one, as in the
			// debit and EBT methods.
			if (voidTran) {
				result += "<CARD_NUMBER>" + maskCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			} else {
				result += "<CARD_NUMBER>" + zeroCardNumber(accountNumber) + "</CARD_NUMBER>\n";
			}
			
			result += "<CARD_EXPIRY>" + expiration + "</CARD_EXPIRY>\n";
			result += "<CARD_HOLDER>" + parseCardholder(track2Data) + "</CARD_HOLDER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
		}

		return result;
	}
}
