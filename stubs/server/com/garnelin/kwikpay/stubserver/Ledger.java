// The stub server's data (from seed.json) and the work it does on it: accounts, the transactions it records, vouchers, customers, KYC, addresses and documents.
package com.garnelin.kwikpay.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the stub server's state in memory as Gson objects taken from the seed, and answers the
 * app's commands against it. The constructor replays the seed's History through transaction, so
 * balances have already moved and lines are recorded when the server starts. transaction picks a
 * handler by the command code. Handlers that move money go through pay, or straight to move, which
 * checks currency and balance and writes paired debit and credit lines through record, plus fee
 * and commission pairs. Refusals are thrown as Failed and turned into a Failed result at the top
 * of transaction. Keys that start with an underscore are the server's own, and visible strips
 * them.
 */
class Ledger {

    /** A command refused for a reason the app shows on its failure screen. */
    static class Failed extends Exception {
        Failed(String reason) {
            super(reason);
        }
    }

    /** One recorded transaction: the lines of both sides share its id and reference. */
    private static class Header {
        final long id;
        /**
         * The reference is TX plus the id, so id 1001 gives TX1001. refund looks payments up by
         * this text, ignoring case.
         */
        final String ref;
        final Instant at;
        /**
         * Set by move only when a fee was charged. feeText reads it, so 0 means no fee sentence in
         * the reply.
         */
        long fee;

        Header(long id, Instant at) {
            this.id = id;
            this.ref = "TX" + id;
            this.at = at;
        }
    }

    /**
     * Kept whole because handlers read Fees, Commissions, Dues, KYCInfo, ProductInputs and
     * CurrencyInfo from it on each call. Dues amounts are changed in place by bill payments.
     */
    final JsonObject seed;
    /**
     * These lists hold the seed's own objects, so changes to balances and fields show in seed too.
     * Customers and accounts created later go only into these lists.
     */
    private final List<JsonObject> customers;
    private final List<JsonObject> accounts;
    private final List<JsonObject> products;
    /**
     * Every recorded line; nothing removes one. history, savePosition, refund and feesOrCommission
     * each scan the whole list.
     */
    private final List<JsonObject> lines = new ArrayList<>();
    private final List<JsonObject> vouchers = new ArrayList<>();
    private final List<JsonObject> documents = new ArrayList<>();
    private final Map<Long, byte[]> documentData = new HashMap<>();
    /**
     * The fixed seed makes voucher codes and new PINs come out in the same order on every run, as
     * long as the calls come in the same order.
     */
    private final Random random = new Random(42);
    private long nextLine = 1;
    /**
     * Header ids start at 1001, so the first recorded transaction is TX1001, while line ids count
     * from 1.
     */
    private long nextHeader = 1001;
    private long nextCustomer;
    private long nextAccount;

    Ledger(JsonObject seed) {
        this.seed = seed;
        customers = list(seed, "Customers");
        accounts = list(seed, "Accounts");
        products = list(seed, "Products");
        // New ids continue after the largest seeded one; with no seeded items maxId is 0, so the
        // first new id is 1.
        nextCustomer = maxId(customers) + 1;
        nextAccount = maxId(accounts) + 1;
        // The recorded history is made by doing its transactions, so balances and lines agree.
        Instant now = Instant.now();
        // Each entry gives an AccountID, the Parameters passed as they stand and DaysAgo. The null
        // PIN skips the PIN check, and the backdated time decides whether history() and
        // feesOrCommission count the line.
        for (JsonObject past : list(seed, "History")) {
            List<String> params = new ArrayList<>();
            past.getAsJsonArray("Parameters").forEach(p -> params.add(p.getAsString()));
            JsonObject result = transaction(account(n(past, "AccountID")), null, params,
                    now.minus(Duration.ofDays(n(past, "DaysAgo"))));
            // A refused entry stops start-up rather than leaving balances without the lines that
            // explain them.
            if (!s(result, "Status").equals("Completed"))
                throw new IllegalStateException("Seed history refused: " + params + " " + result);
        }
    }

    //region Reading
    JsonObject customer(long id) {
        for (JsonObject c : customers)
            if (n(c, "ID") == id) return c;
        return null;
    }

    /**
     * Matches the unique reference ignoring case, and only customers holding a password can log in
     * this way.
     */
    JsonObject customerByLogin(String uniqueID) {
        for (JsonObject c : customers)
            if (s(c, "UniqueReference").equalsIgnoreCase(uniqueID) && c.has("_Password")) return c;
        return null;
    }

    JsonObject account(long id) {
        for (JsonObject a : accounts)
            if (n(a, "ID") == id) return a;
        return null;
    }

    List<JsonObject> accountsOf(long customerID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : accounts)
            if (n(a, "CustomerID") == customerID) out.add(a);
        return out;
    }

    /** The account's lines of the last days, newest first. */
    List<JsonObject> history(long accountID, long days) {
        // The cut-off is now minus the given days; a line exactly at the cut-off is kept.
        long since = Instant.now().minus(Duration.ofDays(days)).toEpochMilli();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject line : lines)
            if (n(line, "AccountID") == accountID && n(line, "_At") >= since) out.add(line);
        // Sorts by time, then line id, and reverses the whole order, so among lines of one instant
        // (both sides, fee and commission of one header) the line written last comes first.
        out.sort(Comparator.comparingLong((JsonObject line) -> n(line, "_At")).thenComparingLong(line -> n(line, "ID")).reversed());
        return out;
    }

    List<JsonObject> vouchersOf(long customerID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : vouchers)
            if (n(v, "CustomerID") == customerID) out.add(v);
        return out;
    }

    byte[] documentData(long id) {
        // Null for an id that was never kept.
        return documentData.get(id);
    }
    //endregion

    //region Push tokens, positions, documents
    /** Keeps or drops a push token of the customer; answers whether it is now kept. */
    boolean registerPush(JsonObject customer, String pushToken, boolean register) {
        if (!customer.has("_PushTokens")) customer.add("_PushTokens", new JsonArray());
        JsonArray tokens = customer.getAsJsonArray("_PushTokens");
        // Removing first keeps a token from appearing twice. Registering a known token moves it to
        // the end, and dropping an unknown one changes nothing.
        tokens.remove(new JsonPrimitive(pushToken));
        if (register) tokens.add(pushToken);
        // Answers the requested state, not whether the array changed.
        return register;
    }

    /** Keeps the position on the account's lines of a recorded transaction; false if it has none. */
    boolean savePosition(long headerID, long accountID, double latitude, double longitude) {
        boolean found = false;
        for (JsonObject line : lines) {
            // Every line of that header on the account is marked, so a payment line and its fee
            // line, which share the HeaderID, both get the position.
            if (n(line, "HeaderID") == headerID && n(line, "AccountID") == accountID) {
                line.addProperty("_Latitude", latitude);
                line.addProperty("_Longitude", longitude);
                found = true;
            }
        }
        return found;
    }

    /** Keeps a document against a customer (and the KYC item of its type and value); answers its record. */
    JsonObject keepDocument(JsonObject customer, Map<String, String> p, byte[] data, String address) {
        // Ids follow the count of documents, which are never removed, so the first gets 1.
        long id = documents.size() + 1;
        JsonObject doc = new JsonObject();
        doc.addProperty("ID", id);
        doc.addProperty("CustomerID", n(customer, "ID"));
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "my id.jpg" stored as document 3 is named doc3-my_id.jpg.
        doc.addProperty("FileName", "doc" + id + "-" + p.getOrDefault("FileName", "upload").replaceAll("[^A-Za-z0-9._-]", "_"));
        doc.addProperty("ContentType", p.getOrDefault("ContentType", ""));
        doc.addProperty("FileType", p.getOrDefault("FileType", ""));
        doc.addProperty("UploadType", p.getOrDefault("UploadType", ""));
        doc.addProperty("KYCType", p.getOrDefault("KYCType", ""));
        doc.addProperty("KYCValue", p.getOrDefault("KYCValue", ""));
        doc.addProperty("Size", data.length);
        // The address is supplied by the caller; the data kept below is looked up by the same id.
        doc.addProperty("Url", address + "documents/" + id);
        documents.add(doc);
        documentData.put(id, data);
        // The document is linked to every KYC item whose type and value match as text. If none
        // matches, it is kept unlinked.
        for (JsonObject kyc : list(customer, "_KYC"))
            if (s(kyc, "Type").equals(s(doc, "KYCType")) && s(kyc, "Value").equals(s(doc, "KYCValue")))
                kyc.getAsJsonArray("Documents").add(id);
        return doc;
    }
    //endregion

    //region Transactions
    /**
     * Carries out a command of the app on the account: parameters as the form's CheckReady adds
     * them, the command (account type letter + code) first. A null pin skips the PIN check (seed
     * history). Answers the coretransaction result, Status "Completed" or "Failed".
     */
    JsonObject transaction(JsonObject account, String pin, List<String> p, Instant at) {
        try {
            // The PIN is checked before anything else, so a wrong PIN is reported even for an
            // inactive account or an unknown command.
            if (pin != null && !pin.equals(s(customer(n(account, "CustomerID")), "_Pin")))
                throw new Failed("Wrong PIN");
            if (!b(account, "Active"))
                throw new Failed("This account is not active");
            String command = param(p, 0);
            // The first letter is the account type and only ends up in the lines' Identifier; the
            // rest picks the handler, so CPC gives PC. A one-letter command gives an empty code
            // and falls to Unknown command.
            String code = command.length() > 1 ? command.substring(1) : "";
            // A merchant may take payments and deposits only with the Allow.Deposits permission.
            if ((code.equals("PC") || code.equals("DP")) && s(account, "Type").equals("MERCHANT"))
                need(account, "Allow.Deposits");
            switch (code) {
                case "PC":
                    // From a customer account this sends to another customer; from any other type
                    // the same move is worded as a cash deposit. The recipient is that mobile's
                    // default active customer account.
                    return pay(account, command, "2C", s(account, "Type").equals("CUSTOMER") ? "Sent %s to %s." : "Deposited %s for %s.", accountByMobile(param(p, 1)), null, amount(p, 2), at, new JsonObject());
                case "DP":
                    return pay(account, command, "2C", "Deposited %s for %s.", accountByRef(param(p, 1)), null, amount(p, 2), at, new JsonObject());
                case "PM":
                // PM reads the merchant and then the amount. PMT puts a till between them, so its
                // amount moves from parameter 2 to 3.
                case "PMT": {
                    JsonObject merchant = accountByRef(param(p, 1));
                    if (!s(merchant, "Type").equals("MERCHANT"))
                        throw new Failed(param(p, 1) + " is not a merchant");
                    JsonObject details = new JsonObject();
                    if (code.equals("PMT")) {
                        if (!contains(merchant.getAsJsonArray("_Tills"), param(p, 2)))
                            throw new Failed("Unknown till " + param(p, 2));
                        details.addProperty("OutsideRef", param(p, 2));
                    }
                    return pay(account, command, code.equals("PM") ? "2M" : "2MT", "Paid %s to %s.", merchant, null, amount(p, code.equals("PM") ? 2 : 3), at, details);
                }
                case "PA": {
                    JsonObject agent = accountByRef(param(p, 1));
                    if (!s(agent, "Type").equals("AGENT") && !s(agent, "Type").equals("MERCHANT"))
                        throw new Failed(param(p, 1) + " is not an agent");
                    // Merchants can pay out cash here too, and move credits the commission to this
                    // receiving agent.
                    return pay(account, command, "2A", "Withdrew %s at %s.", agent, null, amount(p, 2), at, new JsonObject());
                }
                case "PIM":
                case "PIR": {
                    // Sent to a partner abroad: the money goes to the remittance account.
                    JsonObject details = new JsonObject();
                    // The recipient abroad (parameter 1) is shown in the reply in place of the
                    // remittance account's name, and the reply message is addressed to it.
                    details.addProperty(code.equals("PIM") ? "PayMobile" : "PayIWAN", param(p, 1));
                    details.addProperty("PayShortRef", "");
                    details.addProperty("ExternalRef", param(p, 1));
                    return pay(account, command, code.equals("PIM") ? "ITN" : "ITI", "Sent %s abroad to %s.", account(n(seed, "RemittanceAccountID")),
                            param(p, 1), amount(p, 2), at, details);
                }
                case "TAL":
                case "TAE": {
                    JsonObject to = accountByRef(param(p, 1));
                    // TAL must stay within the customer's own accounts; TAE may go to any active
                    // account that is not a system one. Parameter 2 is an outside reference and
                    // the amount is parameter 3.
                    boolean own = n(to, "CustomerID") == n(account, "CustomerID");
                    if (code.equals("TAL") && !own)
                        throw new Failed(param(p, 1) + " is not one of your accounts");
                    JsonObject details = new JsonObject();
                    details.addProperty("ExternalRef", param(p, 2));
                    return pay(account, command, code.equals("TAL") ? "TAP" : "TBP", "Transferred %s to %s.", to, null, amount(p, 3), at, details);
                }
                case "BP":
                    return billPayment(account, command, p, at);
                case "XR":
                    return refund(account, command, param(p, 1), at);
                case "FC":
                case "CC":
                    return feesOrCommission(account, code.equals("FC"), param(p, 1), param(p, 2), at);
                case "RCZ":
                case "UCZ":
                    need(account, "Customer.Create");
                    return registerOrUpdate(account, code.equals("RCZ"), p, at);
                case "UKCZ": {
                    need(account, "Manage.KYC");
                    // The customer is found by the mobile in parameter 1 and proven by their PIN
                    // in parameter 8, after the six KYC fields in parameters 2 to 7.
                    JsonObject customer = customerByMobile(param(p, 1), param(p, 8));
                    putKYC(customer, kycItem(p, 2));
                    return result("Completed", null, at, account, 0, n(customer, "ID"),
                            "KYC of " + fullName(customer) + " updated.", s(customer, "PrimaryMobile"));
                }
                case "UCA": {
                    need(account, "Manage.Addresses");
                    // Parameters 2 to 7 are the address fields and 8 is the customer's PIN, as in
                    // UKCZ.
                    JsonObject customer = customerByMobile(param(p, 1), param(p, 8));
                    setAddress(customer, p);
                    return result("Completed", null, at, account, 0, n(customer, "ID"),
                            param(p, 2) + " address of " + fullName(customer) + " updated.", s(customer, "PrimaryMobile"));
                }
                default:
                    throw new Failed("Unknown command " + command);
            }
        } catch (Failed f) {
            // A refusal from any handler becomes the same shape of result: no header, no modified
            // ids, and the reason as its only message.
            return result("Failed", null, at, account, 0, 0, f.getMessage(), "");
        }
    }

    /**
     * Moves the amount and answers what was done (told by a format of the amount and the
     * recipient); whom names the recipient where it is not the account itself.
     */
    private JsonObject pay(JsonObject from, String command, String flow, String told, JsonObject to, String whom, long amount, Instant at,
                           JsonObject details) throws Failed {
        Header h = move(from, to, command, flow, amount, at, details);
        // The balance shown is the payer's after the move, fee included. With 2 minor units, 1500
        // is shown as 15.00.
        return result("Completed", h, at, from, 0, 0,
                String.format(told, money(from, amount), whom == null ? name(to) : whom) + feeText(from, h)
                        + " Balance " + money(from, n(from, "MathBalance")) + ".",
                whom == null ? s(to, "PrimaryCLI") : whom);
    }

    /**
     * Moves the amount and records both sides; a customer account pays the fee of the code, an
     * agent or merchant that handles the cash gets its commission.
     */
    private Header move(JsonObject from, JsonObject to, String command, String flow, long amount, Instant at, JsonObject details)
            throws Failed {
        // Without the type letter, the code keys the Fees and Commissions tables, so CPC looks up
        // PC.
        String code = command.substring(1);
        if (from == to)
            throw new Failed("The accounts must differ");
        if (!s(from, "Currency").equals(s(to, "Currency")))
            throw new Failed("The accounts hold different currencies");
        // Only customer accounts pay fees; a code missing from the table reads as 0, so it costs
        // nothing.
        long fee = s(from, "Type").equals("CUSTOMER") ? n(seed.getAsJsonObject("Fees"), code) : 0;
        // System accounts may go below zero. Others need the amount plus the fee: a balance of
        // 1000 with amount 950 and fee 60 is refused.
        if (!s(from, "Type").equals("SYSTEM") && n(from, "MathBalance") < amount + fee)
            throw new Failed("Not enough money: the balance is " + money(from, n(from, "MathBalance")));
        Header h = new Header(nextHeader++, at);
        // The type letter joined to the flow, so CPC with flow 2C gives C2C.
        String identifier = command.charAt(0) + flow;
        // The debit is written before the credit under the same header, so both lines share
        // HeaderID and TransactionRef.
        record(h, from, code, identifier, "DEBIT", amount, to, details);
        record(h, to, code, identifier, "CREDIT", amount, from, details);
        JsonObject feeAccount = account(n(seed, "FeeAccountID"));
        if (fee > 0) {
            JsonObject feeDetails = new JsonObject();
            feeDetails.addProperty("IsFee", true);
            feeDetails.addProperty("ParentRef", h.ref);
            record(h, from, "FEE", identifier, "DEBIT", fee, feeAccount, feeDetails);
            record(h, feeAccount, "FEE", identifier, "CREDIT", fee, from, feeDetails);
            h.fee = fee;
        }
        // Commission is paid out of the fee account whether or not a fee was charged. For PA it
        // goes to the receiving agent, otherwise to the payer when that is an agent or merchant.
        long commission = n(seed.getAsJsonObject("Commissions"), code);
        JsonObject agent = code.equals("PA") ? to : from;
        if (commission > 0 && (s(agent, "Type").equals("AGENT") || s(agent, "Type").equals("MERCHANT"))) {
            JsonObject comDetails = new JsonObject();
            comDetails.addProperty("IsCommission", true);
            comDetails.addProperty("ParentRef", h.ref);
            record(h, feeAccount, "COM", identifier, "DEBIT", commission, agent, comDetails);
            record(h, agent, "COM", identifier, "CREDIT", commission, feeAccount, comDetails);
        }
        return h;
    }

    private void record(Header h, JsonObject account, String type, String identifier, String direction, long amount,
                        JsonObject other, JsonObject details) {
        // The line's Balance is the account's balance right after it, so one account's lines read
        // as a running balance.
        long balance = n(account, "MathBalance") + (direction.equals("DEBIT") ? -amount : amount);
        account.addProperty("MathBalance", balance);
        JsonObject line = new JsonObject();
        line.addProperty("ID", nextLine++);
        line.addProperty("AccountID", n(account, "ID"));
        line.addProperty("HeaderID", h.id);
        line.addProperty("CustomerID", n(account, "CustomerID"));
        line.addProperty("Identifier", identifier);
        line.addProperty("Type", type);
        line.addProperty("Status", "Completed");
        line.addProperty("HeaderStatus", "Completed");
        line.addProperty("Direction", direction);
        line.addProperty("Channel", "APP");
        line.addProperty("TransactionRef", h.ref);
        line.addProperty("ParentRef", "");
        line.addProperty("ExternalRef", "");
        line.addProperty("OutsideRef", "");
        line.addProperty("Notes", "");
        line.addProperty("FromCurrency", s(account, "Currency"));
        line.addProperty("ToCurrency", s(account, "Currency"));
        line.addProperty("LocalIWAN", s(account, "AccountRef"));
        line.addProperty("LocalShortRef", s(account, "AccountRefShort"));
        // The Pay fields describe the other side, so a debit line names the recipient and a credit
        // line names the payer.
        line.addProperty("PayMobile", s(other, "PrimaryCLI"));
        line.addProperty("PayType", s(other, "Type"));
        line.addProperty("PayIWAN", s(other, "AccountRef"));
        line.addProperty("PayShortRef", s(other, "AccountRefShort"));
        line.addProperty("ExchangeRate", 1.0);
        line.addProperty("Balance", balance);
        line.addProperty("FromAmount", amount);
        line.addProperty("ToAmount", amount);
        line.addProperty("Created", time(h.at, false));
        line.addProperty("TxTime", time(h.at, false));
        for (String flag : new String[]{"IsFee", "IsCommission", "IsExchange", "HasExchange", "IsReversal", "IsInterest", "IsTax"})
            line.addProperty(flag, false);
        // Details are added last and so replace the defaults above, such as IsFee true or an
        // ExternalRef.
        for (Map.Entry<String, JsonElement> e : details.entrySet())
            line.add(e.getKey(), e.getValue());
        // Epoch ms used by the time filters; visible leaves it out of what the app sees.
        line.addProperty("_At", h.at.toEpochMilli());
        lines.add(line);
    }

    /**
     * BP: the product, then one value per input of the product that has a definition; a list item
     * with a fixed price is followed by that price; a variable amount comes last.
     */
    private JsonObject billPayment(JsonObject account, String command, List<String> p, Instant at) throws Failed {
        JsonObject product = null;
        for (JsonObject candidate : products)
            if (s(candidate, "ProductIdentifier").equals(param(p, 1))) product = candidate;
        if (product == null || !b(product, "Active") || b(product, "TempUnavailable"))
            throw new Failed("Product " + param(p, 1) + " is not available");
        // A product is offered to one account type only, compared with the account's Type.
        if (!s(product, "TargetType").equals(s(account, "Type")))
            throw new Failed("Product " + param(p, 1) + " is not offered to this account");

        // The index of the next parameter to read; it only moves past values that are actually
        // read.
        int next = 2;
        long amount = -1;
        String reference = "";
        for (JsonElement inputName : product.getAsJsonArray("InputParameters")) {
            JsonObject input = inputDefinition(inputName.getAsString());
            // An input with no definition takes no parameter, so the values after it keep their
            // places.
            if (input == null) continue;
            String value = param(p, next++);
            // An empty value needs AllowEmpty; a non-empty one must match the whole RegEx when
            // there is one.
            if (value.isEmpty() ? !b(input, "AllowEmpty") : !s(input, "RegEx").isEmpty() && !value.matches(s(input, "RegEx")))
                throw new Failed("Invalid " + s(input, "RawName") + ": '" + value + "'");
            // The first non-empty value is the reference: it keys the Dues table, becomes
            // ExternalRef and is where the reply is sent.
            if (reference.isEmpty()) reference = value;
            if (input.has("ListData")) {
                JsonObject item = input.getAsJsonObject("ListData").getAsJsonObject(value);
                if (item == null) throw new Failed("Invalid " + s(input, "RawName") + ": '" + value + "'");
                // Only the first fixed-price item is followed by an amount parameter, and that
                // amount must equal the item's Price.
                if (b(item, "Fixed") && amount < 0) {
                    amount = amount(p, next++);
                    if (amount != n(item, "Price")) throw new Failed("The price of " + s(item, "Text") + " is " + money(account, n(item, "Price")));
                }
            }
        }
        if (amount < 0) {
            // A VARIABLE product reads its amount from the next parameter, limited to ValidAmounts
            // when that list is not empty; any other rate type charges Cost.
            if (s(product, "RateType").equals("VARIABLE")) {
                amount = amount(p, next);
                if (product.getAsJsonArray("ValidAmounts").size() > 0 && !contains(product.getAsJsonArray("ValidAmounts"), String.valueOf(amount)))
                    throw new Failed(money(account, amount) + " is not one of the amounts offered");
            } else {
                amount = n(product, "Cost");
            }
        }

        // _Dues names a table in the seed's Dues that maps references to what is owed, and the
        // reference must be in it.
        JsonObject dues = product.has("_Dues") ? seed.getAsJsonObject("Dues").getAsJsonObject(s(product, "_Dues")) : null;
        if (dues != null && !dues.has(reference))
            throw new Failed("Unknown reference " + reference);
        // amount() refuses 0, so only a Cost of 0 gets here. With dues this answers what is owed
        // and moves no money.
        if (amount == 0) {
            if (dues == null) throw new Failed("The amount must be more than 0");
            return result("Completed", null, at, account, 0, 0,
                    reference + ": " + money(account, n(dues, reference)) + " due.", "");
        }

        JsonObject details = new JsonObject();
        details.addProperty("ExternalRef", reference);
        details.addProperty("Notes", s(product, "ProductIdentifier"));
        // ATM products use flow ATM, airtime uses BPP, and every other product uses BP.
        String flow = s(product, "ProductType").equals("ATM") ? "ATM" : s(product, "Description").equals("AIRTIME") ? "BPP" : "BP";
        Header h = move(account, account(n(product, "_Biller")), command, flow, amount, at, details);
        String text = "Paid " + money(account, amount) + " for " + s(product, "ProductIdentifier")
                + (reference.isEmpty() ? "" : " " + reference) + ".";
        if (dues != null)
            dues.addProperty(reference, Math.max(0, n(dues, reference) - amount));
        if (b(product, "_Voucher")) {
            // Four groups of four zero-padded digits from the seeded Random, such as
            // 0042-1234-0007-9999.
            String code = String.format(Locale.ROOT, "%04d-%04d-%04d-%04d", random.nextInt(10000), random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000));
            JsonObject voucher = new JsonObject();
            voucher.addProperty("HeaderID", h.id);
            voucher.addProperty("AccountID", n(account, "ID"));
            voucher.addProperty("CustomerID", n(account, "CustomerID"));
            voucher.addProperty("TransactionRef", h.ref);
            voucher.addProperty("ExternalRef", reference);
            voucher.addProperty("ProductCode", s(product, "ProductIdentifier"));
            voucher.addProperty("TransactionTime", time(at, false));
            voucher.addProperty("Currency", s(account, "Currency"));
            voucher.addProperty("Amount", amount);
            voucher.addProperty("Status", "Completed");
            voucher.addProperty("LastStatusDate", time(at, false));
            voucher.addProperty("VoucherCode", code);
            vouchers.add(voucher);
            text += " Voucher " + code + ".";
        }
        return result("Completed", h, at, account, 0, 0, text + feeText(account, h) + " Balance " + money(account, n(account, "MathBalance")) + ".", reference);
    }

    /** XR: pays a payment this account received back to its payer, once. */
    private JsonObject refund(JsonObject account, String command, String ref, Instant at) throws Failed {
        JsonObject received = null;
        // The last matching line wins. Fee, commission and reversal lines are skipped, so only an
        // original payment can be refunded.
        for (JsonObject line : lines)
            if (n(line, "AccountID") == n(account, "ID") && s(line, "TransactionRef").equalsIgnoreCase(ref) && s(line, "Direction").equals("CREDIT")
                    && !b(line, "IsFee") && !b(line, "IsCommission") && !b(line, "IsReversal"))
                received = line;
        if (received == null)
            throw new Failed("No payment " + ref + " to this account");
        if (b(received, "_Refunded"))
            throw new Failed("Payment " + ref + " has already been refunded");
        JsonObject payer = null;
        for (JsonObject line : lines)
            if (n(line, "HeaderID") == n(received, "HeaderID") && s(line, "Direction").equals("DEBIT") && s(line, "Type").equals(s(received, "Type")))
                payer = account(n(line, "AccountID"));
        JsonObject details = new JsonObject();
        details.addProperty("ParentRef", s(received, "TransactionRef"));
        details.addProperty("IsReversal", true);
        // The received ToAmount is paid back by this account, which must hold it and, as a
        // customer, pays any XR fee. _Refunded is set only after the move succeeds, so a refused
        // refund can be tried again.
        Header h = move(account, payer, command, "TXR", n(received, "ToAmount"), at, details);
        received.addProperty("_Refunded", true);
        return result("Completed", h, at, account, 0, 0, "Refunded " + money(account, n(received, "ToAmount")) + " of "
                + s(received, "TransactionRef") + " to " + name(payer) + ". Balance " + money(account, n(account, "MathBalance")) + ".", s(payer, "PrimaryCLI"));
    }

    /** FC / CC: the fees paid or commission earned by the account between two days (ddMMyyyy), both included. */
    private JsonObject feesOrCommission(JsonObject account, boolean fees, String from, String to, Instant at) throws Failed {
        LocalDate start = date(from);
        LocalDate end = date(to);
        // A start equal to the end is allowed and covers that one day.
        if (start.isAfter(end))
            throw new Failed("The start is after the end");
        long since = start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The end day is included by stopping at the start of the next UTC day.
        long until = end.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        long sum = 0;
        int count = 0;
        for (JsonObject line : lines) {
            if (n(line, "AccountID") == n(account, "ID") && b(line, fees ? "IsFee" : "IsCommission")
                    && n(line, "_At") >= since && n(line, "_At") < until) {
                // Counts every line of the account that carries the flag, whether it is a debit
                // (fees paid) or a credit.
                sum += n(line, "ToAmount");
                count++;
            }
        }
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        return result("Completed", null, at, account, 0, 0, (fees ? "Fees" : "Commission") + " from " + start.format(shown) + " to "
                + end.format(shown) + ": " + money(account, sum) + " on " + count + " transactions.", "");
    }
    //endregion

    //region Customers
    /**
     * RCZ / UCZ: mobile, first and last name, gender, birth date, then the KYC item (and the
     * customer's PIN to update). A registered customer gets a random PIN and password, sent to
     * their mobile as the reply's second message.
     */
    private JsonObject registerOrUpdate(JsonObject account, boolean register, List<String> p, Instant at) throws Failed {
        // An update finds the customer by the mobile in parameter 1 and the PIN in parameter 12,
        // after the KYC fields in 6 to 11. Registering needs no PIN.
        JsonObject customer = register ? null : customerByMobile(param(p, 1), param(p, 12));
        // Mobiles are compared by their digits only, so a number written with spaces or a plus
        // still counts as taken.
        if (register && findByMobile(param(p, 1)) != null)
            throw new Failed("A customer with mobile " + param(p, 1) + " is already registered");
        int gender;
        try {
            gender = Integer.parseInt(param(p, 4));
        } catch (NumberFormatException e) {
            throw new Failed("Invalid gender " + param(p, 4));
        }
        // LocalDate prints as yyyy-MM-dd, so the birth date is stored as ISO date plus midnight.
        String birth = date(param(p, 5)) + "T00:00:00";
        JsonObject kyc = kycItem(p, 6);
        long newAccount = 0;
        if (register) {
            customer = new JsonObject();
            long id = nextCustomer++;
            customer.addProperty("ID", id);
            // KP plus the id is what customerByLogin matches against.
            customer.addProperty("UniqueReference", "KP" + id);
            for (String key : new String[]{"Title", "MiddleName", "Organisation", "Nationality", "EmailAddress", "JobTitle"})
                customer.addProperty(key, "");
            customer.addProperty("Type", "CUSTOMER");
            customer.addProperty("PrimaryMobile", param(p, 1));
            customer.addProperty("Language", "EN");
            customer.add("Preferences", preferences());
            // Four digits, zero-padded, from the seeded Random. The password is the first 8
            // characters of a random UUID.
            customer.addProperty("_Pin", String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
            customer.addProperty("_Password", UUID.randomUUID().toString().substring(0, 8));
            customers.add(customer);
            // The new account's id is reported as AccountModifiedID.
            newAccount = n(openAccount(customer), "ID");
        }
        // Set on both register and update only after all parameters have parsed, so a bad value
        // leaves an existing customer unchanged.
        customer.addProperty("FirstName", param(p, 2));
        customer.addProperty("LastName", param(p, 3));
        customer.addProperty("GenderISO", gender);
        customer.addProperty("DateOfBirth", birth);
        putKYC(customer, kyc);
        JsonObject r = result("Completed", null, at, account, newAccount, n(customer, "ID"), (register ? "Registered " : "Updated ")
                + fullName(customer) + ", unique ID " + s(customer, "UniqueReference") + ".", param(p, 1));
        if (register) {
            r.getAsJsonArray("Messages").add(message("Welcome " + fullName(customer) + ". Log in with unique ID " + s(customer, "UniqueReference")
                    + ", password " + s(customer, "_Password") + " and PIN " + s(customer, "_Pin") + ".", at, param(p, 1)));
            // Replaces the 1 set by result, since the welcome message with the login details is
            // added as a second message.
            r.addProperty("MessagesCount", 2);
        }
        return r;
    }

    private JsonObject openAccount(JsonObject customer) {
        long id = nextAccount++;
        // Id 7 gives base 100007, short reference 1000078, and AccountRef KP010010000709 from the
        // check digit of 01001000070.
        String base = String.valueOf(100000 + id);
        JsonObject a = new JsonObject();
        a.addProperty("ID", id);
        a.addProperty("CustomerID", n(customer, "ID"));
        a.addProperty("ParentID", 0);
        a.addProperty("AccountRef", "KP" + withCheckDigit("0100" + base + "0"));
        a.addProperty("AccountRefShort", withCheckDigit(base));
        // New accounts take the first currency listed in CurrencyInfo.
        a.addProperty("Currency", s(seed.getAsJsonArray("CurrencyInfo").get(0).getAsJsonObject(), "ISOcode"));
        a.addProperty("Type", "CUSTOMER");
        a.addProperty("Description", "Personal");
        a.addProperty("PrimaryCLI", s(customer, "PrimaryMobile"));
        for (String key : new String[]{"Active", "IsDefault", "MobileApp"})
            a.addProperty(key, true);
        for (String key : new String[]{"Private", "Sub", "BusinessPortal", "OnlinePortal"})
            a.addProperty(key, false);
        a.addProperty("MathBalance", 0);
        a.addProperty("PendingBalance", 0);
        // Only Display.App is granted, so a new account fails every need() check.
        JsonArray permissions = new JsonArray();
        permissions.add("Display.App");
        a.add("Permissions", permissions);
        a.add("Preferences", preferences());
        accounts.add(a);
        return a;
    }

    /** The KYC item from p[from]: type id, value, issuer, issuing country, issue date, expiry. */
    private JsonObject kycItem(List<String> p, int from) throws Failed {
        JsonObject definition = null;
        for (JsonObject kyc : list(seed, "KYCInfo"))
            if (s(kyc, "ID").equals(param(p, from))) definition = kyc;
        if (definition == null)
            throw new Failed("Unknown KYC type " + param(p, from));
        // Only the value is checked against the RegEx, and it must match in full; issuer, country
        // and dates are kept as given.
        if (!s(definition, "RegEx").isEmpty() && !param(p, from + 1).matches(s(definition, "RegEx")))
            throw new Failed("Invalid " + s(definition, "RawName") + " " + param(p, from + 1));
        JsonObject item = new JsonObject();
        // Stored as a number, which is what putKYC compares.
        item.addProperty("Type", n(definition, "ID"));
        String[] keys = {"Value", "Issuer", "Country", "IssueDate", "Expiry"};
        for (int i = 0; i < keys.length; i++)
            item.addProperty(keys[i], param(p, from + 1 + i));
        item.add("Documents", new JsonArray());
        return item;
    }

    /** Keeps the KYC item in place of the customer's one of that type. */
    private void putKYC(JsonObject customer, JsonObject item) {
        if (!customer.has("_KYC")) customer.add("_KYC", new JsonArray());
        JsonArray all = customer.getAsJsonArray("_KYC");
        // Walks backwards so that a removal does not shift items still to be checked; every item
        // of the type is dropped, then the new one is appended.
        for (int i = all.size() - 1; i >= 0; i--)
            if (n(all.get(i).getAsJsonObject(), "Type") == n(item, "Type")) all.remove(i);
        all.add(item);
    }

    /** UCA: address type, lines 1 and 2, region, postcode, "lat|lng" (or ""); replaces the address of that type. */
    private void setAddress(JsonObject customer, List<String> p) throws Failed {
        JsonObject address = new JsonObject();
        String[] keys = {"Type", "Address1", "Address2", "Region", "Postcode"};
        for (int i = 0; i < keys.length; i++)
            address.addProperty(keys[i], param(p, 2 + i));
        if (!param(p, 7).isEmpty()) {
            // A value such as "1.5|2.25" splits into two numbers. A missing half or a non-number
            // throws a runtime exception, which is reported as an invalid position.
            String[] point = param(p, 7).split("\\|");
            try {
                address.addProperty("Lat", Double.parseDouble(point[0]));
                address.addProperty("Lng", Double.parseDouble(point[1]));
            } catch (RuntimeException e) {
                throw new Failed("Invalid position " + param(p, 7));
            }
        }
        if (!customer.has("_Addresses")) customer.add("_Addresses", new JsonArray());
        JsonArray all = customer.getAsJsonArray("_Addresses");
        for (int i = all.size() - 1; i >= 0; i--)
            if (s(all.get(i).getAsJsonObject(), "Type").equals(param(p, 2))) all.remove(i);
        all.add(address);
    }

    /** The registered customer with this mobile, whose PIN must be the one given. */
    private JsonObject customerByMobile(String mobile, String pin) throws Failed {
        JsonObject customer = findByMobile(mobile);
        if (customer == null)
            throw new Failed("No customer with mobile " + mobile);
        if (!pin.equals(s(customer, "_Pin")))
            throw new Failed("Wrong customer PIN");
        return customer;
    }

    JsonObject findByMobile(String mobile) {
        // "+44 7700" and "447700" match the same customer, and a mobile without digits matches
        // nobody.
        String digits = mobile.replaceAll("[^0-9]", "");
        for (JsonObject c : customers)
            if (!digits.isEmpty() && s(c, "PrimaryMobile").replaceAll("[^0-9]", "").equals(digits)) return c;
        return null;
    }
    //endregion

    //region Helpers
    /** The customer's default personal account, found by mobile number. */
    private JsonObject accountByMobile(String mobile) throws Failed {
        JsonObject customer = findByMobile(mobile);
        JsonObject found = null;
        if (customer != null)
            for (JsonObject a : accountsOf(n(customer, "ID")))
                if (s(a, "Type").equals("CUSTOMER") && b(a, "Active") && (found == null || b(a, "IsDefault"))) found = a;
        if (found == null)
            throw new Failed("No account for mobile " + mobile);
        return found;
    }

    /** An account by its short reference or its IWAN (spaces and case ignored). */
    private JsonObject accountByRef(String ref) throws Failed {
        // Spaces are removed and the text upper-cased, so "kp01 00" is looked up as KP0100.
        // Inactive and system accounts are never returned.
        String wanted = ref.replace(" ", "").toUpperCase(Locale.ROOT);
        for (JsonObject a : accounts)
            if (!wanted.isEmpty() && b(a, "Active") && !s(a, "Type").equals("SYSTEM")
                    && (s(a, "AccountRefShort").equals(wanted) || s(a, "AccountRef").equals(wanted)))
                return a;
        throw new Failed("Unknown account " + ref);
    }

    private JsonObject inputDefinition(String rawName) {
        for (JsonObject input : list(seed, "ProductInputs"))
            if (s(input, "RawName").equals(rawName)) return input;
        return null;
    }

    private void need(JsonObject account, String permission) throws Failed {
        // An account without a Permissions array has no permissions.
        if (!contains(account.getAsJsonArray("Permissions"), permission))
            throw new Failed("This account may not do that (" + permission + ")");
    }

    private JsonObject result(String status, Header h, Instant at, JsonObject account, long accountModified, long customerModified,
                              String text, String to) {
        JsonObject r = new JsonObject();
        r.addProperty("GUID", UUID.randomUUID().toString());
        // 0 and an empty reference when no money moved.
        r.addProperty("QueueID", h == null ? 0 : h.id);
        r.addProperty("InitialTransactionID", h == null ? "" : h.ref);
        r.addProperty("HeaderStatus", status);
        r.addProperty("Status", status);
        r.addProperty("TransactionTime", time(at, true));
        r.addProperty("AccountID", n(account, "ID"));
        r.addProperty("AccountModifiedID", accountModified);
        r.addProperty("CustomerModifiedID", customerModified);
        // registerOrUpdate raises this to 2 when it adds the welcome message.
        r.addProperty("MessagesCount", 1);
        JsonArray messages = new JsonArray();
        messages.add(message(text, at, to));
        r.add("Messages", messages);
        return r;
    }

    private static JsonObject message(String text, Instant at, String to) {
        JsonObject message = new JsonObject();
        message.addProperty("Text", text);
        message.addProperty("SendDate", time(at, false));
        message.addProperty("To", to);
        return message;
    }

    private String feeText(JsonObject account, Header h) {
        return h.fee > 0 ? " Fee " + money(account, h.fee) + "." : "";
    }

    private String name(JsonObject account) {
        JsonObject owner = customer(n(account, "CustomerID"));
        // Customer accounts are named by their owner's full name, and other accounts by their
        // Description.
        String who = s(account, "Type").equals("CUSTOMER") ? fullName(owner) : s(account, "Description");
        return who + " (" + s(account, "AccountRefShort") + ")";
    }

    private static String fullName(JsonObject customer) {
        return (s(customer, "FirstName") + " " + s(customer, "LastName")).trim();
    }

    private String money(JsonObject account, long amount) {
        // 2 when the currency is not in CurrencyInfo. With 2 minor units, 12345 gives 123.45; with
        // 0 it stays 12345.
        int minor = 2;
        for (JsonObject c : list(seed, "CurrencyInfo"))
            if (s(c, "ISOcode").equals(s(account, "Currency"))) minor = Integer.parseInt(s(c, "MinorUnits"));
        return s(account, "Currency") + " " + BigDecimal.valueOf(amount, minor).toPlainString();
    }

    private static JsonObject preferences() {
        JsonObject p = new JsonObject();
        p.addProperty("SendSMS", true);
        p.addProperty("SendPush", true);
        p.addProperty("SendPortal", false);
        p.addProperty("SendEmail", false);
        return p;
    }

    /** The app's account numbers end in a check digit: weights 1 and 3 from the left, on an odd count of digits. */
    static String withCheckDigit(String digits) {
        // An odd length gets a leading 0 so that weights are counted from the right. For 100007:
        // 1+0+0+0+0+7×3 = 22, so the check digit is (10-2)%10 = 8.
        String padded = (digits.length() % 2 == 1) ? "0" + digits : digits;
        int total = 0;
        for (int i = 0; i < padded.length(); i++)
            total += Character.getNumericValue(padded.charAt(i)) * ((i & 1) == 1 ? 3 : 1);
        return digits + (10 - total % 10) % 10;
    }

    private static String param(List<String> p, int i) throws Failed {
        // A missing or null value reports its index and the command, such as "Missing value 2 of
        // CPC".
        if (i >= p.size() || p.get(i) == null)
            throw new Failed("Missing value " + i + " of " + (p.isEmpty() ? "the command" : p.get(0)));
        return p.get(i);
    }

    private static long amount(List<String> p, int i) throws Failed {
        try {
            // Only whole numbers above 0, in minor units, pass; "0", "-5" and "1.50" all give
            // Invalid amount.
            long amount = Long.parseLong(param(p, i));
            if (amount > 0) return amount;
        } catch (NumberFormatException ignored) {
        }
        throw new Failed("Invalid amount " + param(p, i));
    }

    private static LocalDate date(String ddMMyyyy) throws Failed {
        try {
            return LocalDate.parse(ddMMyyyy, DateTimeFormatter.ofPattern("ddMMyyyy"));
        } catch (RuntimeException e) {
            throw new Failed("Invalid date " + ddMMyyyy);
        }
    }

    /** UTC, as the app reads it: yyyy-MM-dd'T'HH:mm:ss, or with .SSSS for a transaction time. */
    static String time(Instant at, boolean fraction) {
        // SSSS zero-pads the milliseconds to four digits, so 5 ms prints as 0005.
        SimpleDateFormat format = new SimpleDateFormat(fraction ? "yyyy-MM-dd'T'HH:mm:ss.SSSS" : "yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(Date.from(at));
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        // A null object or a missing key gives an empty list; the elements are the object's own,
        // not copies.
        if (o != null && o.has(key))
            o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static long maxId(List<JsonObject> items) {
        long max = 0;
        for (JsonObject o : items) max = Math.max(max, n(o, "ID"));
        return max;
    }

    static boolean contains(JsonArray array, String value) {
        if (array != null)
            for (JsonElement e : array)
                if (e.getAsString().equals(value)) return true;
        return false;
    }

    /** A copy without the keys that start with "_", which are the server's own. */
    static JsonObject visible(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getKey().startsWith("_")) copy.add(e.getKey(), e.getValue().deepCopy());
        return copy;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing key, JSON null or a null object all give an empty string, so lookups on an
        // absent customer or account read as empty rather than failing.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long n(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing key, JSON null or a null object all read as 0.
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing key, JSON null or a null object all read as false.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
    //endregion
}
