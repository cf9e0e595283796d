package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerObject;
import QuasaLix.LineItem;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import java.util.List;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {

    // Nested helper class that totals and classifies tenders, line items and taxes for a transaction.
    public class QBDesktopHandler {
        /**
         * True when any cash-sale tender has a code other than CS, compared case-insensitively.
         */
        public boolean checkForNonCashTenders(List tenders) {
            int size = tenders.size();
            boolean found = false;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.cashSale && tender.code.compareToIgnoreCase("CS") != 0)
                    found = true;
            }

            return found;
        }

        public double getCashTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.code.compareToIgnoreCase("CS") == 0)
                    total += tender.amount;
            }

            return total;
        }

        public double getTipsTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.status.compareToIgnoreCase("T") == 0)
                    total += tender.amount;
            }

            return total;
        }

        public double getTipsAutoGratuityTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(tender.status.compareToIgnoreCase("A") == 0)
                    total += tender.amount;
            }

            return total;
        }

        public double getARTenderTotal(List tenders) {
            int size = tenders.size();
            double total = 0.0D;
            for(int i = 0; i < size; i++) {
                Tender tender = (Tender)tenders.get(i);
                if(!tender.cashSale)
                    total += tender.amount;
            }

            return total;
        }

        public double getInvoiceLineItemTotal(List list) {
            double total = 0.0D;
            if(list != null) {
                int i = 0;
                for(int size = list.size(); i < size; i++)
                    total += ((LineItem)list.get(i)).total;

            }
            return total;
        }

        public double getInvoiceTaxesTotal(List list) {
            // Unlike the line-item total, a null list is not guarded here.
            int i = 0;
            double total = 0.0D;
            for(int size = list.size(); i < size; i++)
                total += ((Taxes)list.get(i)).amount;

            return total;
        }

        public boolean hasARTender(List tenders) {
            int size = tenders.size();
            boolean found = false;
            // Stops at the first tender whose cashSale is false.
            for(int i = 0; i < size;i++) {
                Tender tender = (Tender)tenders.get(i);
                if(!tender.cashSale) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        /**
         * Only the first tender with cashSale false is checked. The result is true only when such
         * a tender exists and the AR total is exactly 0.0, e.g. AR tenders of +20 and -20.
         */
        public boolean hasARZeroBalance(List tenders) {
            double arTotal = getARTenderTotal(tenders);
            int size = tenders.size();
            boolean zeroBalance = false;
            for(int i = 0; i < size; i++) {
                if(((Tender)tenders.get(i)).cashSale) {
                   continue;
                }
                if(arTotal == 0.0D)
                    zeroBalance = true;
                break;
            }

            return zeroBalance;
        }

        public boolean treatAsCreditMemo(Transaction transaction) {
            double lineItemTotal = getInvoiceLineItemTotal(transaction.lineItems);
            double taxesTotal = getInvoiceTaxesTotal(transaction.taxes);
            // The 0.0001 bounds treat doubles within that distance of zero as zero. Example: items
            // -10.00 with taxes -0.80 give -10.80, a credit memo; items -5.00 with taxes +5.00 net
            // to zero and are not.
            if(lineItemTotal + taxesTotal > -0.0001D && lineItemTotal + taxesTotal < 0.0001D && taxesTotal < -0.0001D)
                return true;
            if(lineItemTotal + taxesTotal < -0.0001D && taxesTotal < -0.0001D)
                return true;
            if(lineItemTotal + taxesTotal > 0.0001D && taxesTotal > 0.0001D && lineItemTotal < -0.0001D)
                return false;
            if (lineItemTotal + taxesTotal > -0.0001D && lineItemTotal + taxesTotal < 0.0001D) {
                if(taxesTotal > 0.0001D ||
                        taxesTotal > -0.0001D && taxesTotal < 0.0001D)
                    return false;
            }
            // Reached when no earlier rule matched; only a negative net total with zero taxes
            // becomes a credit memo, so any positive net total returns false.
            return lineItemTotal + taxesTotal < -0.0001D && taxesTotal > -0.0001D && taxesTotal < 0.0001D;
        }

        /**
         * Returns the text after the last colon, so "A:B:C" gives "C". Text with no colon, or
         * ending in a colon, comes back unchanged.
         */
        public String parseFromLastColon(String text) {
            int index = text.lastIndexOf(':');
            if(index >= 0) {
                index++;
                if(index < text.length()) {
                    text = text.substring(index);
                }
            }
            return text;
        }

    }

}
