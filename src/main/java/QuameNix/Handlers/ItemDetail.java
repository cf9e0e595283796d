/*
 * Serves the item edit page and its form posts. handle() checks the decrypted password and
 * resolves the item named by editItemId. It then either saves the form, answers one of three quick
 * checks with a plain text reply, or goes on to render the page. Before rendering it loads the
 * lookup lists (item types, choice groups, loyalty programs, no-partial-quantity entries, sales
 * accounts, categories, VAT codes) into fields, which getItemDetailHtml and setDefaultTags read to
 * fill data tags in an HTML template. saveItemDetail copies form parameters onto an Item found by
 * code or newly created, keeps the no-partial-quantity list in step, and saves through the core;
 * the rendering methods rely on handle having filled the shared fields first.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemChoiceGroupCompare;

import QuasaLix.ChoiceGroup;
import QuasaLix.Item;
import QuasaLix.ItemType;
import QuasaLix.LoyaltyPointsProgram;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ItemDetail
{
    /**
     * Request context given to the constructor: path names the template under the ZenveRelHtml
     * folder, and parameters holds the posted form values keyed by field name, each read back as a
     * String.
     */
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;

    /**
     * Item the page shows; null produces a blank new-item form. handle sets it from editItemId,
     * and the save-and-keep-open branch of getItemDetailHtml points it at saveItem so
     * setDefaultTags can read that item's settings.
     */
    Item editItem = null;

    /**
     * Filled in handle with entries whose name is blank removed, then used for the type dropdown
     * in both the blank form and setDefaultTags.
     */
    POSDataContainer itemTypes = null;

    /**
     * Choice groups without blank names, sorted with ItemChoiceGroupCompare before any dropdown is
     * built from them.
     */
    POSDataContainer choiceGroups = null;

    /**
     * Sales account names; entries are cast to String when the dropdown is built and are sorted in
     * their natural order in handle.
     */
    POSDataContainer salesAccounts = null;

    /**
     * All loyalty programs, plus the one that handle matched to editItem; loyaltyProgram stays
     * null when no entry matches or no item is being edited.
     */
    POSDataContainer allLoyaltyPrograms = null;
    LoyaltyPointsProgram loyaltyProgram = null;

    /**
     * The full no-partial-quantity list and the entry matched to editItem. saveItemDetail reloads
     * and may replace the list, and getItemDetailHtml always lists the type-based entries from
     * whatever list is held here.
     */
    POSDataContainer noPartialQuantities = null;
    NoPartialQuantity noPartialQuantity = null;

    /**
     * Operator message text fetched for the edited item's type; it is shown only when the item's
     * own operatorMessage flag is also set.
     */
    String operatorMessage = null;

    /**
     * Item written by the last successful pass through saveItemDetail; it stays null when that
     * method returned early, which steers getItemDetailHtml to the blank form.
     */
    Item saveItem = null;

    /**
     * VAT records, used only for the non-US tax dropdown.
     */
    POSDataContainer vatCodes = null;

    /**
     * Category names, cast to String and sorted in handle.
     */
    POSDataContainer itemCategories = null;

    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Quantities render with three decimals (12.5 gives "12.500") and money with two (7.5 gives
     * "7.50").
     */
    DecimalFormat decimalFormat = new DecimalFormat("##0.000");
    DecimalFormat priceFormat = new DecimalFormat("#0.00");

    /**
     * Only stores the request; every lookup and all output happen in handle.
     */
    public ItemDetail(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Entry point for one request; it always answers on the socket, either with the login page, a
     * short check reply or the rendered item page.
     */
    public void handle()
    {
        POSDataContainer tempAllItems;
        String password;
        String encryptedPassword;
        String parameterValue;
        String submitAction;
        // Kept as text because it is written straight into the template's exitPage tag; only a
        // saveNewItem that returns no error turns it to "true".
        String exitPage = "false";
        String errorMessage = "";
        boolean isNewItem = false;
        String response;

        // The password arrives encrypted, is decrypted for the check, and is encrypted again into
        // the Password tag so the next post from the page carries it back.
        encryptedPassword = (String)parameters.get("password");
        password = webServer.decryptData(encryptedPassword);

        // A failed check sends the login page and stops before any data is loaded or saved.
        if (!webServer.validPassword(password))
        {
            webServer.sendInvalidLoginPage(socket);
            return;
        }
        else
        {
            // VAT codes are loaded on every valid request, before any save, because both render
            // paths may need them for the non-US tax block.
            vatCodes = core.getVatRecords();

            // Absent editItemId leaves editItem null and an empty one clears it. Otherwise a
            // direct code lookup is tried first, then an exact Code search that is accepted only
            // when it returns exactly one item, so two matches leave editItem null.
            parameterValue = (String)parameters.get("editItemId");
            if (parameterValue != null)
            {
                if (parameterValue.isEmpty())
                    editItem = null;
                else
                {
                    editItem = core.findItemByCode(parameterValue);
                    if (editItem == null)
                    {
                        tempAllItems = core.getFilteredItemsByField(parameterValue,"Code", "exact", true);
                        if ((tempAllItems != null) && (tempAllItems.size() == 1))
                            editItem = (Item) tempAllItems.get(0);
                    }
                }
            }

            // Only a non-empty submitAction is dispatched; any value that matches no branch falls
            // through to a plain render, like no action at all.
            submitAction = (String)parameters.get("submitAction");
            if ((submitAction != null) && (!submitAction.isEmpty()))
            {
                // On success the page is flagged to exit and the lookup loading below is skipped,
                // but the page is still rendered and sent; on error the page stays open with the
                // message.
                if (submitAction.equalsIgnoreCase("saveNewItem"))
                {
                    errorMessage = saveItemDetail();
                    if (errorMessage.isEmpty())
                        exitPage = "true";
                }
                else if (submitAction.equalsIgnoreCase("saveKeepOpen"))
                {
                    // The form is reopened for a new item whatever the save result: isNewItem with
                    // editItem cleared sends getItemDetailHtml to the keep-open branch when
                    // saveItem was set, or to the blank form when the save returned before setting
                    // it.
                    errorMessage = saveItemDetail();
                    isNewItem = true;
                    editItem = null;
                }
                else if (submitAction.equalsIgnoreCase("checkItemCode"))
                {
                    // Replies "Success" unless the exact Code search finds exactly one item, in
                    // which case the localized duplicate message is sent; no page is rendered.
                    response = "Success";

                    parameterValue = (String)parameters.get("itemCode");
                    tempAllItems = core.getFilteredItemsByField(parameterValue,"Code", "exact",false);
                    if ((tempAllItems != null) && (tempAllItems.size() == 1))
                        response = core.getLiteral("Item Code already exists, please define a new item code or press Cancel.");

                    webServer.sendResponse(socket, response);
                    return;
                }
                else if (submitAction.equalsIgnoreCase("checkIsMenuKey"))
                {
                    // Replies with a localized refusal when the code is tied to a menu key,
                    // otherwise "Success"; the reply is plain text and the request ends here.
                    response = "Success";

                    parameterValue = (String)parameters.get("itemCode");
                    if (core.isMenuKeyItem(parameterValue))
                        response = core.getLiteral("Menu Button associated with this item codes exists and item cannot be set Inactive.");

                    webServer.sendResponse(socket, response);
                    return;
                }
                else if (submitAction.equalsIgnoreCase("checkAccounting"))
                {
                    // Fails only when accounting integration is on and the account is missing or
                    // all whitespace, the same rule saveItemDetail applies before saving.
                    response = "Success";
                    parameterValue = (String)parameters.get("salesAccount");

                    if ((core.hasAccountingIntegration()) && ((parameterValue == null) || (parameterValue.trim().isEmpty())))
                        response = core.getLiteral("Sales Account must be selected");

                    webServer.sendResponse(socket, response);
                    return;
                }
            }

            // The lookup lists are only needed when the page stays open, so a successful
            // saveNewItem skips this loading.
            if (exitPage.equalsIgnoreCase("false"))
            {
                itemTypes = core.getAllItemTypes(); // get all item types
                if (itemTypes != null)
                {
                    // Walks backward so removing an entry cannot shift the index of one not yet
                    // visited.
                    for (int i = itemTypes.size() - 1; i >= 0; i--)
                    {
                        ItemType itemType = (ItemType) itemTypes.get(i);
                        if (itemType.itemType.trim().isEmpty())
                            itemTypes.remove(itemType);
                    }
                }

                // Same blank-name filtering as for item types, before the list is sorted.
                choiceGroups = core.getChoicesList(); // get Item choice groups
                if (choiceGroups != null)
                {
                    for (int i = choiceGroups.size() - 1; i >= 0; i--)
                    {
                        ChoiceGroup choiceGroup = (ChoiceGroup) choiceGroups.get(i);
                        if (choiceGroup.name.trim().isEmpty())
                            choiceGroups.remove(choiceGroup);
                    }
                }
                if (choiceGroups != null)
                    Collections.sort(choiceGroups, new ItemChoiceGroupCompare());

                // Loyalty programs are matched only when an item is being edited; a new-item form
                // never sets loyaltyProgram.
                allLoyaltyPrograms = core.getAllLoyaltyPointsPrograms();
                if ((editItem != null) && (allLoyaltyPrograms != null))
                {
                    int count = allLoyaltyPrograms.size();
                    LoyaltyPointsProgram loyalty;
                    for (int i = 0; i < count; i++)
                    {
                        loyalty = (LoyaltyPointsProgram) allLoyaltyPrograms.get(i);
                        // For each entry the item code is checked before the group, and the first
                        // entry matching either wins. With entries [group "Drinks", item "COLA"]
                        // and item COLA of type Drinks, the group entry is chosen because it comes
                        // first.
                        if ((!loyalty.item.isEmpty()) && (loyalty.item.equalsIgnoreCase(editItem.code)))
                        {
                            editItem.hasLoyaltyProgram = true;
                            loyaltyProgram = loyalty;
                            break;
                        }
                        else if ((!loyalty.group.isEmpty()) && (loyalty.group.equalsIgnoreCase(editItem.type)))
                        {
                            editItem.hasLoyaltyProgram = true;
                            loyaltyProgram = loyalty;
                            break;
                        }
                    }
                }

                // Same first-match rule as the loyalty search: an entry for the item code or for
                // the item's type sets the flag and keeps that entry for rendering.
                noPartialQuantities = core.getNoPartialQuantityItems();
                if ((editItem != null) && (noPartialQuantities != null))
                {
                    int count = noPartialQuantities.size();
                    NoPartialQuantity tempQty;
                    for (int i = 0; i < count; i++)
                    {
                        tempQty = (NoPartialQuantity) noPartialQuantities.get(i);
                        if ((!tempQty.itemId.isEmpty()) && (tempQty.itemId.equalsIgnoreCase(editItem.code)))
                        {
                            editItem.noPartialQuantity = true;
                            noPartialQuantity = tempQty;
                            break;
                        }
                        else if ((!tempQty.itemType.isEmpty()) && (tempQty.itemType.equalsIgnoreCase(editItem.type)))
                        {
                            editItem.noPartialQuantity = true;
                            noPartialQuantity = tempQty;
                            break;
                        }
                    }
                }

                // Loaded only for an edited item, so in the keep-open path operatorMessage stays
                // null and the operator message renders as off.
                if (editItem != null)
                    operatorMessage = core.getOperatorMessage(editItem.type);

                // Sorting relies on the entries' natural ordering; both lists are later cast to
                // String.
                salesAccounts = core.getSalesAccounts();
                if (salesAccounts != null)
                    Collections.sort(salesAccounts);

                itemCategories = core.getItemCategories();
                if (itemCategories != null)
                    Collections.sort(itemCategories);
            }

            // The template is fully built first and these four page-level tags are filled last,
            // whichever branch rendered it.
            response = getItemDetailHtml(isNewItem);
            response = Utility.replaceDataTag(response, "Password", webServer.encryptData(password));
            response = Utility.replaceDataTag(response, "ErrorMessage", errorMessage);
            response = Utility.replaceDataTag(response, "exitPage", exitPage);
            // Echoes the requested id rather than editItem's code, so after saveKeepOpen the page
            // still carries the id it was opened with.
            response = Utility.replaceDataTag(response, "editItemId", htmlEncode(parameterValue));

            webServer.sendResponse(socket, response);
            return;
        }
    }

    /**
     * Builds the page from the template in one of three branches chosen by editItem, isNewItem and
     * saveItem, then fills the repeated no-partial-quantity type block for every branch.
     */
    private String getItemDetailHtml(boolean isNewItem)
    {
        String contents;
        String tempContents1;
        String tempContents2;

        // The template file is the request path under the ZenveRelHtml folder in the user
        // directory.
        contents = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

        // Blank form when no item is being edited and either this is not a keep-open render or no
        // item was saved. With the next two conditions, every combination of the three values
        // lands in exactly one branch.
        if (((editItem == null) && (!isNewItem)) || ((editItem == null) && (saveItem == null)))
        {
            //clear
            contents = Utility.replaceDataTag(contents, "itemCode", "");
            contents = Utility.replaceDataTag(contents, "itemCodeReadonly", "");
            contents = Utility.replaceDataTag(contents, "itemCodeTransparent", "");
            contents = Utility.replaceDataTag(contents, "description", "");

            StringBuilder html = new StringBuilder();
            // The type dropdown opens with an empty "Choose..." placeholder selected and a "Create
            // New" entry ahead of the real types.
            html.append("<option value=\"\" selected>Choose...</option>");
            html.append("<option value=\"Create New\">Create New Type</option>");
            if ((itemTypes != null) && (!itemTypes.isEmpty()))
            {
                int count = itemTypes.size();
                ItemType type;
                for (int i = 0; i < count; i++)
                {
                    type = (ItemType) itemTypes.get(i);
                    html.append("<option value=\"");
                    html.append(htmlEncode(type.itemType));
                    html.append("\">");
                    html.append(htmlEncode(type.itemType));
                    html.append("</option>");
                }
            }
            contents = Utility.replaceDataTag(contents, "itemTypes", html.toString());

            // A new item starts with every price, the alternate description and the counts empty
            // rather than zero.
            contents = Utility.replaceDataTag(contents, "priceLevel1", "");
            contents = Utility.replaceDataTag(contents, "priceLevel2", "");
            contents = Utility.replaceDataTag(contents, "priceLevel3", "");
            contents = Utility.replaceDataTag(contents, "priceLevel4", "");
            contents = Utility.replaceDataTag(contents, "priceLevel5", "");
            contents = Utility.replaceDataTag(contents, "altDescription", "");
            contents = Utility.replaceDataTag(contents, "available", "");
            contents = Utility.replaceDataTag(contents, "barcodeCounts", "");

            html = new StringBuilder();
            html.append("<option value=\"\" selected></option>");
            if ((choiceGroups != null) && (!choiceGroups.isEmpty()))
            {
                int count = choiceGroups.size();
                ChoiceGroup choiceG;
                for (int i = 0; i < count; i++)
                {
                    choiceG = (ChoiceGroup) choiceGroups.get(i);
                    html.append("<option value=\"");
                    html.append(htmlEncode(choiceG.name));
                    html.append("\">");
                    html.append(htmlEncode(choiceG.name));
                    html.append("</option>");
                }
            }
            contents = Utility.replaceDataTag(contents, "choiceGroups", html.toString());

            contents = Utility.replaceDataTag(contents, "itemCost", "");
            // These three are shown as Yes/No text, not form controls, and a new item has none of
            // them.
            contents = Utility.replaceDataTag(contents, "followOn", "No");
            contents = Utility.replaceDataTag(contents, "groupedItem", "No");
            contents = Utility.replaceDataTag(contents, "itemRecipe", "No");
            contents = Utility.replaceDataTag(contents, "loyaltyPoints", "");
            // Default radio choices for a new item: active, not stock, no loyalty program, and
            // discount allowed.
            contents = Utility.replaceDataTag(contents, "inactiveNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "inactiveYesChecked", "");
            contents = Utility.replaceDataTag(contents, "isStockNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "isStockYesChecked", "");
            contents = Utility.replaceDataTag(contents, "loyaltyProgramNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "loyaltyProgramYesChecked", "");
            contents = Utility.replaceDataTag(contents, "allowDiscountNoChecked", "");
            contents = Utility.replaceDataTag(contents, "allowDiscountYesChecked", "checked");

            contents = Utility.replaceDataTag(contents, "noPartialQtyItemId", "");
            contents = Utility.replaceDataTag(contents, "noPartialQtyItemType", "");
            contents = Utility.replaceDataTag(contents, "noPartialQtyNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "noPartialQtyYesChecked", "");

            contents = Utility.replaceDataTag(contents, "operatorMessage", "");
            contents = Utility.replaceDataTag(contents, "operatorMsgNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "operatorMsgYesChecked", "");

            // A new item has no sale prices and no on-hand amount.
            contents = Utility.replaceDataTag(contents, "salePrice", "No");
            contents = Utility.replaceDataTag(contents, "qohAmount", "");

            html = new StringBuilder();
            html.append("<option value=\"\" selected></option>");
            if ((salesAccounts != null) && (!salesAccounts.isEmpty()))
            {
                String salesAcct;
                int count = salesAccounts.size();
                for (int i = 0; i < count; i++)
                {
                    salesAcct = (String) salesAccounts.get(i);
                    html.append("<option value=\"");
                    html.append(htmlEncode(salesAcct));
                    html.append("\">");
                    html.append(htmlEncode(salesAcct));
                    html.append("</option>");
                }
            }
            contents = Utility.replaceDataTag(contents, "salesAccounts", html.toString());
            // The selected sales account is written as a single space here, while the dropdown
            // above keeps its blank entry selected.
            contents = Utility.replaceDataTag(contents, "salesAccount", " ");

            contents = Utility.replaceDataTag(contents, "scaleNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "scaleYesChecked", "");

            contents = Utility.replaceDataTag(contents, "serializedNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "serializedYesChecked", "");
            contents = Utility.replaceDataTag(contents, "unitOfMeasurement", "");
            contents = Utility.replaceDataTag(contents, "wasImportedNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "wasImportedYesChecked", "");

            // In the US the taxable yes/no block is shown and the VAT block removed; elsewhere the
            // VAT dropdown is shown and the taxable block removed. The div tags receive CSS
            // display values.
            if (core.getCountry().equalsIgnoreCase("US"))
            {
                contents = Utility.replaceDataTag(contents, "divTaxable", "inline-block;");
                contents = Utility.replaceDataTag(contents, "divVatTax", "none;");
                // The block is pulled out, its tags are filled in the copy, and replaceBlock puts
                // the filled copy back in place of the template block.
                tempContents1 = Utility.getDataBlockContents("TaxableBlock", contents);
                tempContents1 = Utility.replaceDataTag(tempContents1, "taxableNoChecked", "");
                tempContents1 = Utility.replaceDataTag(tempContents1, "taxableYesChecked", "checked");
                contents = Utility.replaceBlock(contents, "TaxableBlock", tempContents1);
                contents = Utility.replaceBlock(contents, "VatTaxBlock", "");
            }
            else
            {
                contents = Utility.replaceDataTag(contents, "divTaxable", "none;");
                contents = Utility.replaceDataTag(contents, "divVatTax", "inline-block;");

                tempContents1 = Utility.getDataBlockContents("VatTaxBlock", contents);
                html = new StringBuilder();
                if ((vatCodes != null) && (!vatCodes.isEmpty()))
                {
                    ValueAddedTax vatTax;
                    int count = vatCodes.size();

                    for (int i = 0; i < count; i++)
                    {
                        vatTax = (ValueAddedTax) vatCodes.get(i);
                        // These option values sit in single quotes; htmlEncode also escapes the
                        // single quote, so a code containing one cannot end the attribute early.
                        html.append("<option value='");
                        html.append(htmlEncode(vatTax.code));
                        html.append("'>");
                        html.append(htmlEncode(vatTax.code));
                        html.append("</option>");
                    }
                }

                tempContents1 = Utility.replaceDataTag(tempContents1, "vatOptions", html.toString());
                contents = Utility.replaceBlock(contents, "VatTaxBlock", tempContents1);
                contents = Utility.replaceBlock(contents, "TaxableBlock", "");
            }

            html = new StringBuilder();
            html.append("<option value=\"\" selected></option>");
            if ((itemCategories != null) && (!itemCategories.isEmpty()))
            {
                String category;
                int count = itemCategories.size();
                for (int i = 0; i < count; i++)
                {
                    category = (String) itemCategories.get(i);
                    html.append("<option value=\"");
                    html.append(htmlEncode(category));
                    html.append("\">");
                    html.append(htmlEncode(category));
                    html.append("</option>");
                }
            }
            contents = Utility.replaceDataTag(contents, "itemCategories", html.toString());
            contents = Utility.replaceDataTag(contents, "itemCategory", "");

            // Fixed internal values paired by index with localized labels; none is marked selected
            // here, so the browser shows the first, NONE.
            String[] alternateValues = {"NONE","WARN","STOP"};
            String[] alternateText = new String[3];
            alternateText[0] = core.getLiteral("No Warning");
            alternateText[1] = core.getLiteral("Warn at or below quantity of");
            alternateText[2] = core.getLiteral("No sale when none available");
            html = new StringBuilder();
            for (int i = 0; i < alternateValues.length; i++)
            {
                html.append("<option value=\"");
                html.append(alternateValues[i]);
                html.append("\">");
                html.append(alternateText[i]);
                html.append("</option>");
            }
            contents = Utility.replaceDataTag(contents, "trackAvailabilityOptions", html.toString());
            // A new item starts with a warning threshold of 5.
            contents = Utility.replaceDataTag(contents, "warnAvailableNumber", "5");
        }
        else if ((editItem == null) && (isNewItem) && (saveItem != null))
        {
            //Save and Keep Open
            contents = Utility.replaceDataTag(contents, "itemCode", "");
            // Keep-open branch: code, description, prices, counts, loyalty and no-partial-quantity
            // settings are blanked for the next item, while the settings filled by setDefaultTags
            // below are copied from the item just saved.
            contents = Utility.replaceDataTag(contents, "itemCodeReadonly", "");
            contents = Utility.replaceDataTag(contents, "itemCodeTransparent", "");
            contents = Utility.replaceDataTag(contents, "description", "");
            contents = Utility.replaceDataTag(contents, "priceLevel1", "");
            contents = Utility.replaceDataTag(contents, "priceLevel2", "");
            contents = Utility.replaceDataTag(contents, "priceLevel3", "");
            contents = Utility.replaceDataTag(contents, "priceLevel4", "");
            contents = Utility.replaceDataTag(contents, "priceLevel5", "");
            contents = Utility.replaceDataTag(contents, "altDescription", "");
            contents = Utility.replaceDataTag(contents, "available", "");
            contents = Utility.replaceDataTag(contents, "barcodeCounts", "");
            contents = Utility.replaceDataTag(contents, "itemCost", "");
            contents = Utility.replaceDataTag(contents, "followOn", "No");
            contents = Utility.replaceDataTag(contents, "groupedItem", "No");

            contents = Utility.replaceDataTag(contents, "loyaltyPoints", "");
            contents = Utility.replaceDataTag(contents, "itemRecipe", "No");
            contents = Utility.replaceDataTag(contents, "loyaltyPoints", "");
            contents = Utility.replaceDataTag(contents, "loyaltyProgramNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "loyaltyProgramYesChecked", "");

            contents = Utility.replaceDataTag(contents, "noPartialQtyItemId", "");
            contents = Utility.replaceDataTag(contents, "noPartialQtyItemType", "");
            contents = Utility.replaceDataTag(contents, "noPartialQtyNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "noPartialQtyYesChecked", "");

            contents = Utility.replaceDataTag(contents, "salePrice", "No");
            contents = Utility.replaceDataTag(contents, "qohAmount", "");

            // Set the rest of the default values
            editItem = saveItem;
            // With editItem now pointing at saveItem, setDefaultTags selects the saved item's
            // type, choice group, flags, sales account, tax and category; editItem stays set for
            // the rest of this call.
            contents = setDefaultTags(contents);
        }
        else if (editItem != null)
        {
            // An existing item's code is shown read-only with a transparent background, so a save
            // cannot rename it.
            contents = Utility.replaceDataTag(contents, "itemCode", htmlEncode(editItem.code));
            contents = Utility.replaceDataTag(contents, "itemCodeReadonly", "readonly");
            contents = Utility.replaceDataTag(contents, "itemCodeTransparent", " background-color: transparent;");
            contents = Utility.replaceDataTag(contents, "description", htmlEncode(editItem.description));
            // Prices are shown as stored, with two decimals and no VAT added back.
            contents = Utility.replaceDataTag(contents, "priceLevel1", priceFormat.format(editItem.price1));
            contents = Utility.replaceDataTag(contents, "priceLevel2", priceFormat.format(editItem.price2));
            contents = Utility.replaceDataTag(contents, "priceLevel3", priceFormat.format(editItem.price3));
            contents = Utility.replaceDataTag(contents, "priceLevel4", priceFormat.format(editItem.price4));
            contents = Utility.replaceDataTag(contents, "priceLevel5", priceFormat.format(editItem.price5));
            // The altDescription field displays alternateDescription, which the save writes back.
            contents = Utility.replaceDataTag(contents, "altDescription", htmlEncode(editItem.alternateDescription));
            // Available quantity and barcode count are written with plain string concatenation,
            // not the decimal formats.
            contents = Utility.replaceDataTag(contents, "available", editItem.available + "");
            contents = Utility.replaceDataTag(contents, "barcodeCounts", editItem.barcodeCount + "");
            contents = Utility.replaceDataTag(contents, "itemCost", priceFormat.format(editItem.cost));

            // A non-null followOns list counts as Yes even when it holds no entries.
            if (editItem.followOns != null)
                contents = Utility.replaceDataTag(contents, "followOn", "Yes");
            else
                contents = Utility.replaceDataTag(contents, "followOn", "No");

            // isGroup with isBundle reads as a grouped item and isGroup without isBundle as a
            // recipe, so at most one of the two shows Yes and neither does when isGroup is false.
            if ((editItem.isGroup) && (editItem.isBundle) )
                contents = Utility.replaceDataTag(contents, "groupedItem", "Yes");
            else
                contents = Utility.replaceDataTag(contents, "groupedItem", "No");

            if ((editItem.isGroup) && (!editItem.isBundle))
                contents = Utility.replaceDataTag(contents, "itemRecipe", "Yes");
            else
                contents = Utility.replaceDataTag(contents, "itemRecipe", "No");

            contents = Utility.replaceDataTag(contents, "loyaltyPoints", editItem.loyaltyCost + "");

            // Both the item flag and a matched program are needed; the flag alone, with
            // loyaltyProgram null, renders as no program and an empty name.
            if ((editItem.hasLoyaltyProgram ) && (loyaltyProgram != null))
            {
                contents = Utility.replaceDataTag(contents, "loyaltyName", htmlEncode(loyaltyProgram.name));
                contents = Utility.replaceDataTag(contents, "loyaltyProgramNoChecked", "");
                contents = Utility.replaceDataTag(contents, "loyaltyProgramYesChecked", "checked");
            }
            else
            {
                contents = Utility.replaceDataTag(contents, "loyaltyName", "");
                contents = Utility.replaceDataTag(contents, "loyaltyProgramNoChecked", "checked");
                contents = Utility.replaceDataTag(contents, "loyaltyProgramYesChecked", "");
            }

            if ((editItem.noPartialQuantity ) && (noPartialQuantity != null))
            {
                contents = Utility.replaceDataTag(contents, "noPartialQtyItemId", htmlEncode(noPartialQuantity.itemId));
                contents = Utility.replaceDataTag(contents, "noPartialQtyItemType", htmlEncode(noPartialQuantity.itemType));
                contents = Utility.replaceDataTag(contents, "noPartialQtyNoChecked", "");
                contents = Utility.replaceDataTag(contents, "noPartialQtyYesChecked", "checked");
                // When the matched entry is type-based the No choice is disabled, since the item
                // is covered through its type. An entry keyed by the item code, with an empty
                // type, leaves No enabled.
                if (noPartialQuantity.itemType.isEmpty())
                    contents = Utility.replaceDataTag(contents, "noPartialQtyNoDisabled", "");
                else
                    contents = Utility.replaceDataTag(contents, "noPartialQtyNoDisabled", "disabled");
            }
            else
            {
                contents = Utility.replaceDataTag(contents, "noPartialQtyItemId", "");
                contents = Utility.replaceDataTag(contents, "noPartialQtyItemType", "");
                contents = Utility.replaceDataTag(contents, "noPartialQtyNoChecked", "checked");
                contents = Utility.replaceDataTag(contents, "noPartialQtyYesChecked", "");
            }

            // On-hand quantity uses three decimals, while cost and prices above use two.
            contents = Utility.replaceDataTag(contents, "qohAmount", decimalFormat.format(editItem.onHand));

            // Yes only when the sale price list exists and has at least one entry.
            if ((editItem.salePrices != null) && (!editItem.salePrices.isEmpty()))
                contents = Utility.replaceDataTag(contents, "salePrice", "Yes");
            else
                contents = Utility.replaceDataTag(contents, "salePrice", "No");

            // The remaining dropdowns and radio pairs are shared with the keep-open path and are
            // filled from editItem by setDefaultTags.
            contents = Utility.replaceDataTag(contents, "unitOfMeasurement", htmlEncode(editItem.UOM));
            // Set the rest of the default values
            contents = setDefaultTags(contents);
        }

        // Counts the copies written, so a comma goes before every copy except the first.
        tempContents1 = new String();
        int i = 0;

        // The block is a template repeated once per type-based no-partial-quantity entry. Entries
        // with types "Bulk", "" and "Weighed" give two copies, for Bulk and Weighed, joined by a
        // comma.
        tempContents2 = Utility.getDataBlockContents("NoPartialQtyItemTypeBlock", contents);

        if (noPartialQuantities != null)
        {
            NoPartialQuantity tempQty;
            for (int j = 0, count = noPartialQuantities.size(); j < count; j++)
            {
                tempQty = (NoPartialQuantity) noPartialQuantities.get(j);
                if (!tempQty.itemType.isEmpty())
                {
                    if (i > 0)
                        tempContents1 = tempContents1 + ",";
                    tempContents1 = tempContents1 + Utility.replaceDataTag(tempContents2, "noPartQtyItemType", htmlEncode(tempQty.itemType));
                    i++;
                }
            }
        }
        // With no list or no type-based entries the block is replaced with an empty string, so the
        // template tag never reaches the browser.
        contents = Utility.replaceBlock(contents, "NoPartialQtyItemTypeBlock", tempContents1);
        return contents;
    }

    /**
     * Fills every setting that the keep-open and edit branches share, all read from editItem,
     * which must be non-null when called; both callers set it first.
     */
    private String setDefaultTags(String contents)
    {
        StringBuilder html = new StringBuilder();
        html.append("<option value=\"\" selected>Choose...</option>");
        html.append("<option value=\"Create New\">Create New Type</option>");
        if ((itemTypes != null) && (!itemTypes.isEmpty()) )
        {
            ItemType type;
            int n = itemTypes.size();
            for (int i = 0; i < n; i++)
            {
                type = (ItemType) itemTypes.get(i);
                html.append("<option value=\"");
                html.append(htmlEncode(type.itemType));
                // The match ignores case, so an item of type "drinks" marks the option "Drinks" as
                // selected.
                if (editItem.type.equalsIgnoreCase(type.itemType))
                    html.append("\" selected>");
                else
                    html.append("\">");
                html.append(htmlEncode(type.itemType));
                html.append("</option>");
            }
        }
        contents = Utility.replaceDataTag(contents, "itemTypes", html.toString());

        html = new StringBuilder();
        html.append("<option value=\"\" selected></option>");
        // Same pattern as the type list but without a "Create New" entry; the selected group is
        // matched against editItem.choiceGroup ignoring case.
        if ((choiceGroups != null) && (!choiceGroups.isEmpty()))
        {
            int n = choiceGroups.size();
            ChoiceGroup choiceG;
            for (int i = 0; i < n; i++)
            {
                choiceG = (ChoiceGroup) choiceGroups.get(i);
                html.append("<option value=\"");
                html.append(htmlEncode(choiceG.name));
                if (editItem.choiceGroup.equalsIgnoreCase(choiceG.name))
                    html.append("\" selected>");
                else
                    html.append("\">");
                html.append(htmlEncode(choiceG.name));
                html.append("</option>");
            }
        }

        contents = Utility.replaceDataTag(contents, "choiceGroups", html.toString());

        // The item stores the opposite of the form's question: noDiscount true checks the No
        // answer to allowing discounts.
        if (editItem.noDiscount)
        {
            contents = Utility.replaceDataTag(contents, "allowDiscountNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "allowDiscountYesChecked", "");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "allowDiscountNoChecked", "");
            contents = Utility.replaceDataTag(contents, "allowDiscountYesChecked", "checked");
        }

        // Inactive and stock flags map directly onto their Yes/No radio pairs.
        if (editItem.inactive)
        {
            contents = Utility.replaceDataTag(contents, "inactiveNoChecked", "");
            contents = Utility.replaceDataTag(contents, "inactiveYesChecked", "checked");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "inactiveNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "inactiveYesChecked", "");
        }

        if (editItem.isStock)
        {
            contents = Utility.replaceDataTag(contents, "isStockNoChecked", "");
            contents = Utility.replaceDataTag(contents, "isStockYesChecked", "checked");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "isStockNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "isStockYesChecked", "");
        }

        // The text is shown only when the item flag is on and a message was loaded; either missing
        // renders an empty message with No checked.
        if ((editItem.operatorMessage ) && (operatorMessage != null))
        {
            contents = Utility.replaceDataTag(contents, "operatorMessage", htmlEncode(operatorMessage));
            contents = Utility.replaceDataTag(contents, "operatorMsgNoChecked", "");
            contents = Utility.replaceDataTag(contents, "operatorMsgYesChecked", "checked");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "operatorMessage", "");
            contents = Utility.replaceDataTag(contents, "operatorMsgNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "operatorMsgYesChecked", "");
        }

        html = new StringBuilder();
        html.append("<option value=\"\" selected></option>");
        // The account list is rebuilt with the item's own account marked selected, and the account
        // is also written as a plain value below.
        if ((salesAccounts != null) && (!salesAccounts.isEmpty()))
        {
            String salesAcct;
            int n = salesAccounts.size();
            for (int i = 0; i < n; i++)
            {
                salesAcct = (String) salesAccounts.get(i);
                html.append("<option value=\"");
                html.append(htmlEncode(salesAcct));
                if (editItem.salesAccount.equalsIgnoreCase(salesAcct))
                    html.append("\" selected>");
                else
                    html.append("\">");
                html.append(htmlEncode(salesAcct));
                html.append("</option>");
            }
        }

        contents = Utility.replaceDataTag(contents, "salesAccounts", html.toString());
        // Written encoded as a plain value alongside the dropdown, so an account not in the list
        // is still shown.
        contents = Utility.replaceDataTag(contents, "salesAccount", htmlEncode(editItem.salesAccount));

        if (editItem.scale)
        {
            contents = Utility.replaceDataTag(contents, "scaleNoChecked", "");
            contents = Utility.replaceDataTag(contents, "scaleYesChecked", "checked");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "scaleNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "scaleYesChecked", "");
        }

        if (editItem.serialized)
        {
            contents = Utility.replaceDataTag(contents, "serializedNoChecked", "");
            contents = Utility.replaceDataTag(contents, "serializedYesChecked", "checked");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "serializedNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "serializedYesChecked", "");
        }

        // Same three fixed values as the new-item form; the stored option is matched ignoring
        // case, so "warn" selects WARN.
        String[] alternateValues = {"NONE","WARN","STOP"};
        String[] alternateText = new String[3];
        alternateText[0] = core.getLiteral("No Warning");
        alternateText[1] = core.getLiteral("Warn at or below quantity of");
        alternateText[2] = core.getLiteral("No sale when none available");
        html = new StringBuilder();
        for (int i = 0; i < alternateValues.length; i++)
        {
            html.append("<option value=\"");
            html.append(alternateValues[i]);
            if (editItem.trackAvailableOption.equalsIgnoreCase(alternateValues[i]))
                html.append("\" selected>");
            else
                html.append("\">");
            html.append(alternateText[i]);
            html.append("</option>");
        }

        contents = Utility.replaceDataTag(contents, "trackAvailabilityOptions", html.toString());
        // The threshold is written as stored, with no formatting.
        contents = Utility.replaceDataTag(contents, "warnAvailableNumber", editItem.warnAvailableNumber + "");

        // Scale, serialized and imported flags each map onto a Yes/No radio pair in the same way.
        if (editItem.imported)
        {
            contents = Utility.replaceDataTag(contents, "wasImportedNoChecked", "");
            contents = Utility.replaceDataTag(contents, "wasImportedYesChecked", "checked");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "wasImportedNoChecked", "checked");
            contents = Utility.replaceDataTag(contents, "wasImportedYesChecked", "");
        }

        String tempContents;
        // Same country split as the blank form, but the taxable radios and VAT selection reflect
        // the item's stored values.
        if (core.getCountry().equalsIgnoreCase("US"))
        {
            contents = Utility.replaceDataTag(contents, "divTaxable", "inline-block;");
            contents = Utility.replaceDataTag(contents, "divVatTax", "none;");
            tempContents = Utility.getDataBlockContents("TaxableBlock", contents);
            if (editItem.taxable)
            {
                tempContents = Utility.replaceDataTag(tempContents, "taxableNoChecked", "");
                tempContents = Utility.replaceDataTag(tempContents, "taxableYesChecked", "checked");
            }
            else
            {
                tempContents = Utility.replaceDataTag(tempContents, "taxableNoChecked", "checked");
                tempContents = Utility.replaceDataTag(tempContents, "taxableYesChecked", "");
            }

            contents = Utility.replaceBlock(contents, "TaxableBlock", tempContents);
            contents = Utility.replaceBlock(contents, "VatTaxBlock", "");
        }
        else
        {
            contents = Utility.replaceDataTag(contents, "divTaxable", "none;");
            contents = Utility.replaceDataTag(contents, "divVatTax", "inline-block;");

            // The VAT dropdown offers no blank entry, so an item whose code matches none of the
            // listed codes gets no option marked selected.
            tempContents = Utility.getDataBlockContents("VatTaxBlock", contents);
            html = new StringBuilder();
            if ((vatCodes != null) && (!vatCodes.isEmpty()))
            {
                ValueAddedTax vatTax;
                int n = vatCodes.size();

                for (int i = 0; i < n; i++)
                {
                    vatTax = (ValueAddedTax) vatCodes.get(i);
                    // Unlike the blank form, these option values use double quotes; both are safe
                    // with htmlEncode's output.
                    html.append("<option value=\"");
                    html.append(htmlEncode(vatTax.code));
                    if (editItem.vatCode.equalsIgnoreCase(vatTax.code))
                        html.append("\" selected>");
                    else
                        html.append("\">");
                    html.append(htmlEncode(vatTax.code));
                    html.append("</option>");
                }
            }

            tempContents = Utility.replaceDataTag(tempContents, "vatOptions", html.toString());
            contents = Utility.replaceBlock(contents, "VatTaxBlock", tempContents);
            contents = Utility.replaceBlock(contents, "TaxableBlock", "");
        }

        html = new StringBuilder();
        html.append("<option value=\"\" selected></option>");
        // Category options mark the item's category selected, and the category is also written as
        // a plain value below.
        if ((itemCategories != null) && (!itemCategories.isEmpty()))
        {
            String category;
            int n = itemCategories.size();
            for (int i = 0; i < n; i++)
            {
                category = (String) itemCategories.get(i);
                html.append("<option value=\"");
                html.append(htmlEncode(category));
                if (editItem.itemCategory.equalsIgnoreCase(category))
                    html.append("\" selected>");
                else
                    html.append("\">");
                html.append(htmlEncode(category));
                html.append("</option>");
            }
        }

        contents = Utility.replaceDataTag(contents, "itemCategories", html.toString());
        // Written encoded as a plain value, mirroring the sales account tag.
        contents = Utility.replaceDataTag(contents, "itemCategory", htmlEncode(editItem.itemCategory));

        return contents;
    }

    /**
     * Escapes the five HTML-special characters in one pass, so an existing "&amp;" becomes
     * "&amp;amp;" rather than being left alone. For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. Null in gives null out.
     */
    private String htmlEncode(String value)
    {
        if (value == null)
            return null;

        // Sized to the input length as a first guess; the builder grows when escapes lengthen the
        // text.
        StringBuilder encoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /**
     * Returns an empty string when the item was saved, or a localized error message with nothing
     * written; on success saveItem holds the saved item for the keep-open render.
     */
    private String saveItemDetail()
    {
        String response;
        String code;
        String choiceG;
        String cost;
        String loyaltyCost;
        String allowDiscount;
        String noPartialQtyItem;
        String salesAcct;
        String itemScale;
        String serial;
        String taxable;
        String trackAvailOption;
        String warnAvailNum;
        String available;
        String price;
        String inactive;
        String isStock;
        String UOM;
        String category;
        String alternateDesc;
        String priceLevel;
        String vatTax;
        // Number fields are read through this regional formatter, so prices, cost, quantities and
        // points follow the same regional rules.
        RegionalDecimalFormat regionalFormatter = new RegionalDecimalFormat("#.##");
        Item tempItem;

        code = (String)parameters.get("itemCode");
        // A missing or empty code returns the localized error without touching saveItem.
        if ((code != null) && (! code.isEmpty() ))
        {
            salesAcct = (String)parameters.get("salesAccount");
            // Checked before the item is looked up, so this error leaves saveItem unset and a
            // keep-open render shows the blank form.
            if ((core.hasAccountingIntegration()) && ((salesAcct == null) || (salesAcct.trim().isEmpty())))
            {
                 response = core.getLiteral("Sales Account must be selected");
                 return response;
            }

            // An existing item is updated in place, keeping any fields the form does not send;
            // otherwise a fresh Item is filled.
            saveItem = core.findItemByCode(code);
            if (saveItem == null)
                saveItem = new Item();

            // Marks the item as modified before it is handed to saveAllItems.
            saveItem.changed = true;

            saveItem.code = code;

            // The accounting code defaults to the item code only when missing, so an existing
            // accounting code survives a save.
            if ((saveItem.accountingCode == null) || (saveItem.accountingCode.isEmpty()))
                saveItem.accountingCode = code;

            // Description and alternate description are copied as posted, with no null
            // substitution, unlike the type and choice group.
            saveItem.description = (String)parameters.get("description");

            // A missing type becomes an empty string so later comparisons on the type have a value
            // to work with.
            response = (String)parameters.get("itemType");
            if (response == null)
                saveItem.type = "";
            else
                saveItem.type = response;

            // A chosen VAT code also marks the item taxable; a blank one leaves both values as
            // they were. This runs before the prices so their VAT removal uses the newly chosen
            // code.
            vatTax = (String)parameters.get("vatTax");
            if ((vatTax != null) && (! vatTax.isEmpty()))
            {
                saveItem.taxable = true;
                saveItem.vatCode = vatTax;
            }

            // An empty price leaves the stored level unchanged. Under VAT-inclusive pricing a
            // non-bundle item stores the entered price with VAT removed; bundles store it as
            // entered.
            priceLevel = (String)parameters.get("priceLevel1");
            if (! priceLevel.isEmpty())
            {
                price = (String)parameters.get("priceLevel1");
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, price);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.price1 = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.price1 = p;
            }

            priceLevel = (String)parameters.get("priceLevel2");
            if (! priceLevel.isEmpty())
            {
                price = (String)parameters.get("priceLevel2");
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, price);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.price2 = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.price2 = p;
            }

            priceLevel = (String)parameters.get("priceLevel3");
            if (! priceLevel.isEmpty())
            {
                price = (String)parameters.get("priceLevel3");
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, price);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.price3 = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.price3 = p;
            }

            priceLevel = (String)parameters.get("priceLevel4");
            if (! priceLevel.isEmpty())
            {
                price = (String)parameters.get("priceLevel4");
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, price);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.price4 = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.price4 = p;
            }

            priceLevel = (String)parameters.get("priceLevel5");
            if (! priceLevel.isEmpty())
            {
                price = (String)parameters.get("priceLevel5");
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, price);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.price5 = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.price5 = p;
            }

            // Cost follows the same rule as the prices: empty keeps the old value, and VAT is
            // removed under VAT-inclusive pricing for non-bundle items.
            price = (String)parameters.get("itemCost");
            if (! price.isEmpty())
            {
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, price);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.cost = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.cost = p;
            }

            // The form field altDescription maps onto the item's alternateDescription, matching
            // the field the render fills it from.
            alternateDesc = (String)parameters.get("altDescription");
            saveItem.alternateDescription = alternateDesc;

            // A missing choice group is stored as an empty string, which clears any previous
            // group.
            choiceG = (String)parameters.get("choiceGroup");
            if (choiceG == null)
                saveItem.choiceGroup = "";
            else
               saveItem.choiceGroup = choiceG;

            cost = (String)parameters.get("itemCost");
            if ((cost != null) && (!cost.isEmpty()))
            {
                double p = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, cost);

                if ((core.isVatIncluded()) && (! saveItem.isBundle))
                    saveItem.cost = webServer.getPriceWithVatRemoved(p, saveItem.vatCode);
                else
                    saveItem.cost = p;
            }

            // Radio values of "1" mean yes; any other value means no.
            inactive = (String)parameters.get("inactive");
            if (inactive.equalsIgnoreCase("1"))
                saveItem.inactive = true;
            else
                saveItem.inactive = false;

            isStock = (String)parameters.get("isStock");
            if (isStock.equalsIgnoreCase("1"))
                saveItem.isStock = true;
            else
                saveItem.isStock = false;

            loyaltyCost = (String)parameters.get("loyaltyPoints");
            if ((loyaltyCost != null) && (!loyaltyCost.isEmpty()))
                saveItem.loyaltyCost = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, loyaltyCost);

            // Stored inverted: answering "1" to allow discount sets noDiscount false, anything
            // else sets it true.
            allowDiscount = (String)parameters.get("allowDiscount");
            if (allowDiscount.equalsIgnoreCase("1"))
                saveItem.noDiscount = false;
            else
                saveItem.noDiscount = true;

            // The flag is set from the form, and the shared list is brought in line with it in the
            // step below.
            noPartialQtyItem = (String)parameters.get("noPartialQty");
            if (noPartialQtyItem.equalsIgnoreCase("1"))
                saveItem.noPartialQuantity = true;
            else
                saveItem.noPartialQuantity = false;

            // Turning the flag on adds an item-code entry unless the item is already covered. With
            // a type entry "Bulk" and an item of type Bulk, nothing is added because the type
            // entry already covers it.
            if (saveItem.noPartialQuantity)
            {
                // The list is reloaded from the core rather than reusing the one loaded for
                // rendering, so the check sees the stored entries.
                noPartialQuantities = core.getNoPartialQuantityItems();
                boolean alreadyListed = false;

                if (noPartialQuantities != null)
                {
                    NoPartialQuantity tempQty;
                    for (int j = 0, count = noPartialQuantities.size(); j < count; j++)
                    {
                        tempQty = (NoPartialQuantity) noPartialQuantities.get(j);
                        // An entry covers the item when its code or its type matches, ignoring
                        // case; an empty code or type in an entry never matches.
                        if (((! tempQty.itemId.isEmpty()) && (tempQty.itemId.equalsIgnoreCase(saveItem.code))) ||
                                ((! tempQty.itemType.isEmpty()) && (tempQty.itemType.equalsIgnoreCase(saveItem.type))))
                        {
                            alreadyListed = true;
                            break;
                        }
                    }
                }
                else
                    noPartialQuantities = new POSDataContainer();

                // only add an entry when neither the item nor its type is already listed
                if (!alreadyListed)
                {
                    // New entries are keyed by item code with an empty type, and get a change
                    // timestamp only when regional servers are in use.
                    NoPartialQuantity newQty = new NoPartialQuantity(saveItem.code, "");
                    if (core.hasRegionalServers())
                        newQty.lastChanged = new Timestamp(System.currentTimeMillis());

                    // The whole list, old entries plus the new one, is saved back in one call.
                    noPartialQuantities.add(newQty);
                    core.saveNoPartialQuantityItems(noPartialQuantities);
                }
            }
            else
            {
                // Turning the flag off removes only the first entry keyed by this item's code;
                // type entries are left, so an item whose type is listed is still flagged on the
                // next render.
                noPartialQuantities = core.getNoPartialQuantityItems();
                if (noPartialQuantities != null)
                {
                    NoPartialQuantity tempQty;
                    int count = noPartialQuantities.size();
                    for (int i = 0; i < count; i++)
                    {
                        tempQty = (NoPartialQuantity) noPartialQuantities.get(i);
                        // The loop stops right after removing the entry and saving the list, so
                        // the removal never runs on a shifted index.
                        if ((!tempQty.itemId.isEmpty()) && (tempQty.itemId.equalsIgnoreCase(saveItem.code)))
                        {
                            noPartialQuantities.remove(tempQty);
                            core.saveNoPartialQuantityItems(noPartialQuantities);
                            break;
                        }
                    }
                }
            }

            // Uses the account read for the accounting check at the start; a missing account
            // becomes an empty string.
            if (salesAcct == null)
                saveItem.salesAccount = "";
            else
                saveItem.salesAccount = salesAcct;

            // Scale and serialized follow the same "1" means yes rule as the other radios.
            itemScale = (String)parameters.get("scale");
            if (itemScale.equalsIgnoreCase("1"))
                saveItem.scale = true;
            else
                saveItem.scale = false;

            serial = (String)parameters.get("serialized");
            if (serial.equalsIgnoreCase("1"))
                saveItem.serialized = true;
            else
                saveItem.serialized = false;

            // Runs after the VAT step, so when both are posted this answer decides taxable; when
            // absent, taxable keeps whatever the VAT step or the stored item gave it.
            taxable = (String)parameters.get("taxable");
            if (taxable != null)
            {
                if (taxable.equalsIgnoreCase("1"))
                    saveItem.taxable = true;
                else
                    saveItem.taxable = false;
            }

            // An empty tracking choice keeps the stored option instead of clearing it.
            trackAvailOption = (String)parameters.get("trackAvailability");
            if ((trackAvailOption != null) && (!trackAvailOption.isEmpty()))
                saveItem.trackAvailableOption = trackAvailOption;

            warnAvailNum = (String)parameters.get("warnAvailableNumber");
            // Read as the other numbers of the form: a decimal keeps its whole part (2.5 gives 2),
            // and text that is no number gives 0.
            if ((warnAvailNum != null) && (!warnAvailNum.isEmpty()))
                saveItem.warnAvailableNumber = (int) regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, warnAvailNum);

            // Available and on-hand amounts change only when a value is posted; empty fields keep
            // the stored amounts.
            available = (String)parameters.get("available");
            if ((available != null) && (!available.isEmpty()))
                saveItem.available = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, available);

            available = (String)parameters.get("qohAmount");
            if ((available != null) && (!available.isEmpty()))
                saveItem.onHand = regionalFormatter.convertRegionalTextToDecimal(regionalFormatter, available);

            // A missing unit of measurement becomes an empty string, which clears the stored unit.
            UOM = (String)parameters.get("unitOfMeasurement");
            if (UOM == null)
                saveItem.UOM = "";
            else
                saveItem.UOM = UOM;

            // Only a missing category keeps the old value; an empty one clears it.
            category = (String)parameters.get("itemCategory");
            if (category != null )
                saveItem.itemCategory = category;

            // The change timestamp is set only when regional servers are in use, as for the
            // no-partial-quantity entries.
            if (core.hasRegionalServers())
                saveItem.lastChanged = new Timestamp(System.currentTimeMillis());

            // The item is saved through the batch call in a one-element container; reaching the
            // end means success, so the empty response is returned.
            tempItem = saveItem;
            POSDataContainer tempContainer = new POSDataContainer();
            tempContainer.add(tempItem);
            core.saveAllItems(tempContainer, true);
            response = "";
        }
        else
            response = core.getLiteral("Item code not Defined");

        return response;
    }


    /**
     * Orders choice groups by name ignoring case, so "apple" sorts before "Banana".
     */
    private class ChoiceGroupCompare implements Comparator
    {
        @Override
        public int compare(Object object1, Object object2)
        {
            int result = 0;

            // The exact class check makes any other object, a subclass included, compare as equal
            // to everything, returning 0 without reading a name.
            if (object1.getClass() != ChoiceGroup.class)
                return result;

            if (object2.getClass() != ChoiceGroup.class)
                return result;

            ChoiceGroup group1 = (ChoiceGroup) object1;
            ChoiceGroup group2 = (ChoiceGroup) object2;

            // The result comes straight from compareToIgnoreCase on the two names: negative when
            // the first name sorts earlier, zero when equal ignoring case.
            result = group1.name.compareToIgnoreCase(group2.name);

            return result;
        }

    }
}
