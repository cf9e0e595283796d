package Outputs;

import MilaRa.OrderPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Company;
import QuasaLix.ItemChoice;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.ReceiptPrintSetup;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders order/receipt XML templates for printing.
 */
public class ClientOrderPrinterVat implements ServerObject, OrderPrinter {

    ServerCore core = null;
    String templateName = "";

    /**
     * Prints a gift receipt for order.
     */
    @Override
    public String printGiftReceipt(Order order) {
        // Fills the gift receipt template for the order and returns the resulting text, with all
        // prices, taxes, tenders and totals left out.
        String str;
        String template = getTemplate(templateName);
        String strTemplate;
        int i, j;

        // A template shorter than 10 characters is treated as not found.
        if (template == null || template.length() < 10) {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }

        core.input("printing gift receipt");

        ReceiptPrintSetup rps = core.getReceiptPrintSetup();
        SimpleDateFormat sdf = new SimpleDateFormat(rps.receiptDateTimeFormat);

        String title2 = core.getLiteral("Gift Receipt");
        String title3 = core.getLiteral("Kabala");
        Company comp = core.getCompany();

        strTemplate = Utility.replaceXmlDataTag(Utility.getXmlBlock("Heading", template), "Title", title2);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "KabalaTitle", title3);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyName", comp.name);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyAddress1", comp.address1);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyAddress2", comp.address2);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyCity", comp.city);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyState", comp.state);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyZip", comp.zip);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "CompanyPhone", comp.phone);
        // An order that is not yet invoiced shows the current time.
        if (order.dateInvoiced != null) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        } else {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "TransactionNumber", "" + order.orderNumber);
        // A receipt number of zero or below leaves InvoiceNumber empty.
        if (order.receiptNumber > 0) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "InvoiceNumber", "" + order.receiptNumber);
        } else {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "InvoiceNumber", "");
        }
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Server", order.user);
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Till", order.shift);

        // A table name takes the place of the order id. Without a table, TableBlock is dropped,
        // and OrderIdBlock stays only when an order id exists.
        if (order.table != null && !order.table.isEmpty()) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "TableName", order.table);
            strTemplate = Utility.replaceXmlBlock(strTemplate, "OrderIdBlock", "");
        } else {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "TableBlock", "");
            if (order.orderId != null && !order.orderId.isEmpty()) {
                strTemplate = Utility.replaceXmlDataTag(strTemplate, "OrderId", order.orderId);
            } else {
                strTemplate = Utility.replaceXmlBlock(strTemplate, "OrderIdBlock", "");
            }
        }
        if (core.getRemoveFoodService()) {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "FoodServiceHeaderBlock", "");
        } else {
            // The food service header is taken out and given the same table-or-order-id choice on
            // its own. Its result then replaces the block.
            String strTemplate2 = Utility.getXmlBlock("FoodServiceHeaderBlock", strTemplate);
            strTemplate2 = Utility.replaceXmlDataTag(strTemplate2, "GuestCount", order.guestCount + "");
            if (order.table != null && !order.table.isEmpty()) {
                strTemplate2 = Utility.replaceXmlDataTag(strTemplate2, "TableName", order.table);
                strTemplate2 = Utility.replaceXmlBlock(strTemplate2, "OrderIdBlock", "");
            } else {
                strTemplate2 = Utility.replaceXmlBlock(strTemplate2, "TableBlock", "");
                if (order.orderId != null && !order.orderId.isEmpty()) {
                    strTemplate2 = Utility.replaceXmlDataTag(strTemplate2, "OrderId", order.orderId);
                } else {
                    strTemplate2 = Utility.replaceXmlBlock(strTemplate2, "OrderIdBlock", "");
                }
            }
            strTemplate = Utility.replaceXmlBlock(strTemplate, "FoodServiceHeaderBlock", strTemplate2);
        }
        // The Heading block was filled on its own above and is put back into the full template
        // here. From this point strTemplate holds the whole document, so the tags filled earlier
        // were replaced only inside Heading.
        strTemplate = Utility.replaceXmlBlock(template, "Heading", strTemplate);

        // The block is read before the null check, but it is only used when a customer exists.
        String customerBlock = Utility.getXmlBlock("CustomerBlock", strTemplate);
        if (order.customer == null) {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "CustomerBlock", "");
        } else {
            // The company name is preferred. If it is blank, the personal name parts are joined
            // with single spaces, so an empty middle name gives a double space, as in "Ann  Lee".
            str = order.customer.companyName.trim(); // assume company name
            if (str.isEmpty()) {
                //use personal names if no company name
                str = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            }
            if (rps.printCompanyName) {
                // CustomerCompany always takes the company name, even when the name above fell
                // back to personal names.
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", order.customer.companyName.trim());
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
            }
            if (rps.printCustomerName) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", str);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
            }
            if (rps.printCustomerContact) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
            }
            if (rps.printCustomerAddress) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");
            }
            if (rps.printCustomerPhone) {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
            } else {
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
            }

            strTemplate = Utility.replaceXmlBlock(strTemplate, "CustomerBlock", customerBlock);
        }

        String lineItemBlock = Utility.getXmlBlock("LineItemBlock", strTemplate);
        String lineItemSkuBlock = Utility.getXmlBlock("LineItemSkuBlock", strTemplate);
        String lineItemQuantityBlock = Utility.getXmlBlock("LineItemQuantityBlock", strTemplate);
        String lineItemTareBlock = Utility.getXmlBlock("LineItemTareBlock", strTemplate);
        String lineItemChoiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", strTemplate);
        String lineItemSerialNumberBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", strTemplate);
        ItemChoice choice;
        LineItem item;
        int itemCount = 0;

        // This one format is used for both quantities and weights.
        DecimalFormat decFormatWeight = getQuantityFormat(rps);

        int size = order.lineItems.size();
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < size; i++) {
            item = (LineItem) order.lineItems.get(i);
            // Lines marked doNotPrint are neither rendered nor counted in ItemCount.
            if (item.doNotPrint) {

                //do not print line item
            } else {

                // The SKU layout is used only when SKU printing is on and the template defines a
                // non-empty LineItemSkuBlock. Otherwise the plain layout is used, and LineItemCode
                // is still filled or blanked by the next step.
                if (rps.printSKU && lineItemSkuBlock != null && !lineItemSkuBlock.isEmpty()) {
                    str = lineItemSkuBlock;
                } else {
                    str = lineItemBlock;
                }
                if (rps.printSKU) {
                    str = Utility.replaceXmlDataTag(str, "LineItemCode", item.itemId);
                } else {
                    str = Utility.replaceXmlDataTag(str, "LineItemCode", "");
                }
                str = Utility.replaceXmlDataTag(str, "LineItemDescription", item.itemDescription);
                str = Utility.replaceXmlDataTag(str, "LineItemAltDescription", item.altDescription);
                // This is a gift receipt, so every money field is blanked: line totals, VAT, tax
                // code and, below, the unit price.
                str = Utility.replaceXmlDataTag(str, "LineItemTotal", "");
                str = Utility.replaceXmlDataTag(str, "LineItemTotalIncludingVat", "");
                str = Utility.replaceXmlDataTag(str, "LineItemTaxCode", "");

                // Only quantities above .0001 count, so zero and negative lines add nothing. A
                // scale item counts as one whatever its weight. Other items add their quantity,
                // and the compound assignment truncates it to int: 3 adds 3, 2.5 adds 2, and a
                // scale item of 1.25 adds 1.
                if (item.quantity > .0001) {
                    if (item.isScale) {
                        itemCount++;
                    } else {
                        itemCount += item.quantity;
                    }
                }
                // This is an exact double comparison, so only a quantity of exactly 1 or -1 hides
                // the quantity block. A value such as 0.9999 still shows it.
                if (item.quantity == 1 || item.quantity == -1) {
                    str = Utility.replaceXmlBlock(str, "LineItemQuantityBlock", "");
                } else {
                    String tmp = lineItemQuantityBlock;
                    if (item.isScale) {
                        // The literal "{WeightType}" follows the formatted weight. This method
                        // never substitutes it.
                        tmp = Utility.replaceXmlDataTag(tmp, "LineItemQuantity", decFormatWeight.format(item.quantity) + " {WeightType}");
                    } else {
                        tmp = Utility.replaceXmlDataTag(tmp, "LineItemQuantity", decFormatWeight.format(item.quantity));
                    }
                    tmp = Utility.replaceXmlDataTag(tmp, "LineItemPrice", "");
                    str = Utility.replaceXmlBlock(str, "LineItemQuantityBlock", tmp);
                }

                String tareText;
                if (item.isScale && item.tare != 0) {
                    tareText = Utility.replaceXmlDataTag(lineItemTareBlock, "LineItemTare", decFormatWeight.format(item.tare) + " {WeightType}");
                    str = Utility.replaceXmlBlock(str, "LineItemTareBlock", tareText);
                } else {
                    str = Utility.replaceXmlBlock(str, "LineItemTareBlock", "");
                    tareText = lineItemTareBlock;
                }
                str = Utility.replaceXmlBlock(str, "LineItemTareBlock", tareText);

                // The original-price block never appears on a gift receipt.
                str = Utility.replaceXmlBlock(str, "LineItemOriginalBlock", "");

                // Each choice is rendered from the choice block, and the results are appended in
                // list order.
                if (item.choices != null && item.choices.size() > 0) {
                    StringBuilder tmp = new StringBuilder();
                    int choiceSize = item.choices.size();
                    for (j = 0; j < choiceSize; j++) {
                        choice = (ItemChoice) item.choices.get(j);
                        tmp.append(Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", choice.text));
                    }
                    str = Utility.replaceXmlBlock(str, "LineItemChoiceBlock", tmp.toString());
                } else {
                    str = Utility.replaceXmlBlock(str, "LineItemChoiceBlock", "");
                }
                // serialNumber must not be null here. An empty string removes the serial number
                // block for this line.
                if (item.serialNumber.isEmpty()) {
                    str = Utility.replaceXmlBlock(str, "LineItemSerialNumberBlock", "");
                } else {
                    String tmp = lineItemSerialNumberBlock;
                    tmp = Utility.replaceXmlDataTag(tmp, "LineItemSerialNumber", item.serialNumber);
                    str = Utility.replaceXmlBlock(str, "LineItemSerialNumberBlock", tmp);
                }
                sb.append(str);
            }
        }
        // The SKU sample block is removed from the template before LineItemBlock is replaced by
        // the rendered lines. Lines built from either layout all end up where LineItemBlock stood.
        str = Utility.replaceXmlBlock(strTemplate, "LineItemSkuBlock", "");
        str = Utility.replaceXmlBlock(str, "LineItemBlock", sb.toString());

        // ItemCount can only be filled after the loop has summed every printable line.
        strTemplate = Utility.replaceXmlDataTag(str, "ItemCount", Integer.toString(itemCount));

        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Subtotal", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "DiscountBlock", "");

        // ReceiptDateTime, TransactionNumber and Server are filled again on the whole document.
        // This covers copies of these tags outside the Heading block, which the first pass did not
        // reach.
        if (order.dateInvoiced != null) {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        } else {
            strTemplate = Utility.replaceXmlDataTag(strTemplate, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "TransactionNumber", Integer.toString(order.orderNumber));
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Server", order.user);

        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Vat1Amount", "");
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Vat2Amount", "");

        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Subtotal", "");

        // Tax, gratuity, total, loyalty and tender blocks are removed so that no amounts appear.
        strTemplate = Utility.replaceXmlBlock(strTemplate, "TaxBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "AutoGratuityBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "GratuityBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "TotalBlock", "");

        strTemplate = Utility.replaceXmlBlock(strTemplate, "LoyaltyBlock", "");

        strTemplate = Utility.replaceXmlBlock(strTemplate, "TenderBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "SubtotalBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CreditCardTenderBlock", "");
        str = Utility.getXmlBlock("ReceiptNumberBlock", strTemplate);
        // The receipt label and number are printed only for a positive receipt number. The invoice
        // label is always blank.
        if (order.receiptNumber > 0) {
            str = Utility.replaceXmlDataTag(str, "InvoiceLabel", "");
            str = Utility.replaceXmlDataTag(str, "ReceiptLabel", core.getLiteral("Receipt Number"));
            str = Utility.replaceXmlDataTag(str, "ReceiptNumber", Integer.toString(order.receiptNumber));
            strTemplate = Utility.replaceXmlBlock(strTemplate, "ReceiptNumberBlock", str);
        } else {
            strTemplate = Utility.replaceXmlBlock(strTemplate, "ReceiptNumberBlock", "");
        }

        str = Utility.getXmlBlock("BarcodeBlock", strTemplate);
        // A template without a BarcodeBlock skips barcode handling entirely.
        if (str != null && !str.isEmpty()) {
            //build barcode: the receipt number if there is one, otherwise the order id
            if (order.receiptNumber > 0) {
                str = Utility.replaceXmlDataTag(str, "ReceiptNumber", Integer.toString(order.receiptNumber));
                strTemplate = Utility.replaceXmlBlock(strTemplate, "BarcodeBlock", str);
            } else if (order.orderNumber > 0) {
                // The barcode then carries "O" followed by orderId, so an id of "A17" gives
                // "OA17".
                str = Utility.replaceXmlDataTag(str, "ReceiptNumber", "O" + order.orderId);
                strTemplate = Utility.replaceXmlBlock(strTemplate, "BarcodeBlock", str);
            } else {
                strTemplate = Utility.replaceXmlBlock(strTemplate, "BarcodeBlock", "");
            }
        }

        // The receipt footer is dropped, and the invoice message from the print setup is used
        // instead.
        strTemplate = Utility.replaceXmlBlock(strTemplate, "ReceiptFooter", "");
        strTemplate = Utility.replaceXmlDataTag(strTemplate, "Message", rps.invoiceMessage);
        // Account, store credit and card slip parts do not belong on a gift receipt.
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CustomerAccountSlipTotalBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "StoreCreditSlipTotalBlock", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CardSlipHeading", "");
        strTemplate = Utility.replaceXmlBlock(strTemplate, "CardSlipTotalBlock", "");

        return strTemplate;

    }

}
