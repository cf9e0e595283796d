/*
 * Brings a database schema forward one version at a time, from 14.1 up to 17.1, by running DDL and
 * data statements through a JDBC Statement that the caller supplies. Each step is an if block
 * keyed on the current version string. Once its statements succeed, the step writes the next
 * version into the Version column of apcscent and moves the local version variable forward, so the
 * following block matches in the same call. The isSQLServer flag picks between two SQL dialects
 * for the steps that differ. Error text that reports an existing object counts as an already
 * applied step, any other SQLException goes to core, and the boolean result tells the caller
 * whether any step ran.
 */
package DraneRel;
import MilaRa.ServerCore;
import MilaRa.Utility;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds the core used for error reporting and the single upgrade method. No state is kept between
 * calls apart from that field.
 */
public class POSDataCheckDatabase {

    /**
     * In every step, errors that are not duplicate-object errors are handed to this core.
     */
    ServerCore core = null;

    /**
     * Runs the upgrade chain from the given version and returns databaseUpdated, which keeps the
     * caller's value unless some step sets it to true. Each block tests equality with
     * compareToIgnoreCase, so a version outside the chain, such as "14.0" or "17.1", matches no
     * block and the input flag comes back untouched. Called with "16.8", the blocks for 16.8, 16.9
     * and 17.0 run in that order, apcscent ends at 17.1 and the result is true. The version must
     * be non-null because the first comparison dereferences it, and stmt must stay open for the
     * whole call.
     */
    public boolean checkDatabaseLegacy(Statement stmt,
            boolean databaseUpdated,boolean isSQLServer, String version)
            throws SQLException {

        // Set only inside a catch block and read only there. Each step overwrites it, so it never
        // carries text from an earlier step.
        String errorText;

        // Update 14.1 to 14.2
        if (version.compareToIgnoreCase("14.1") == 0) {
            // The ALTER runs before the version update inside the same try. The stored version
            // therefore advances only after the schema change has gone through, and a failed ALTER
            // goes straight to the catch without touching the version row.
            try {
                // Adds OriginalInvoice to apcshead as an int column.
                stmt.executeUpdate("Alter TABLE apcshead add column OriginalInvoice int ");
                // The UPDATE has no WHERE clause, so every row of apcscent gets the same Version
                // value.
                stmt.executeUpdate("Update apcscent set Version = '14.2'");
                // Moving the local copy forward is what lets the 14.2 block below match in this
                // same call. Without it the method would stop after one step, even though the
                // table already says 14.2.
                version = "14.2";
                // databaseUpdated is only ever set to true and never reset, so one step that
                // advances the version is enough for the method to return true.
                databaseUpdated = true;
            } catch (SQLException se1) {
                // The text comes from Utility.getExceptionText and is searched with contains, so
                // only its wording decides which branch runs.
                errorText = Utility.getExceptionText(se1);
                // Matching is by substring of the exception text and is case-sensitive, so it
                // depends on the exact wording the driver uses. "already exists" and "duplicate
                // column name" are taken to mean the step was applied earlier, and the version is
                // advanced anyway. Any other error goes to core.raiseException. The version then
                // stays put, no later step matches, and the method returns.
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    // This UPDATE sits inside the catch without a try of its own. A SQLException
                    // from it leaves the method through the throws clause and does not reach core.
                    stmt.executeUpdate("Update apcscent set Version = '14.2'");
                    version = "14.2";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.2 to 14.3
        if (version.compareToIgnoreCase("14.2") == 0) {
            try {
                // The steps from 14.1 to 14.8 send one statement for both dialects. isSQLServer is
                // first consulted in the 14.9 step.
                stmt.executeUpdate("Alter TABLE apcsitem add column Manager text(20) ");
                stmt.executeUpdate("Update apcscent set Version = '14.3'");
                version = "14.3";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.3'");
                    version = "14.3";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.3 to 14.4
        if (version.compareToIgnoreCase("14.3") == 0) {
            try {
                // Adds a Manager column to apcstend with the same text(20) type used for apcsitem
                // in the step before.
                stmt.executeUpdate("Alter TABLE apcstend add column Manager text(20) ");
                stmt.executeUpdate("Update apcscent set Version = '14.4'");
                version = "14.4";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.4'");
                    version = "14.4";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.4 to 14.5
        if (version.compareToIgnoreCase("14.4") == 0) {
            try {
                // Adds IsServer to apuser. If this step is run again against a table that already
                // has the column, only the duplicate check in the catch lets the chain continue.
                stmt.executeUpdate("Alter TABLE apuser add column IsServer YesNo");
                stmt.executeUpdate("Update apcscent set Version = '14.5'");
                version = "14.5";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.5'");
                    version = "14.5";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.5 to 14.6
        if (version.compareToIgnoreCase("14.5") == 0) {
            try {
                // Adds Hidden to apcsitem with the same YesNo type used for IsServer one step
                // earlier.
                stmt.executeUpdate("ALTER TABLE apcsitem ADD COLUMN Hidden YesNo");
                stmt.executeUpdate("Update apcscent set Version = '14.6'");
                version = "14.6";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.6'");
                    version = "14.6";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.6 to 14.7
        if (version.compareToIgnoreCase("14.6") == 0) {
            try {
                // ResponseData is declared as Memo. This type, like YesNo, text(n) and Double in
                // the shared steps, is sent to the driver exactly as written.
                stmt.executeUpdate("ALTER TABLE apcstend ADD COLUMN ResponseData Memo");
                stmt.executeUpdate("Update apcscent set Version = '14.7'");
                version = "14.7";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.7'");
                    version = "14.7";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.7 to 14.8
        if (version.compareToIgnoreCase("14.7") == 0) {
            try {
                // Uses ADD without the COLUMN keyword, unlike the earlier steps. An existing
                // column still ends in the same catch handling.
                stmt.executeUpdate("ALTER TABLE apcsitem ADD Created text");
                stmt.executeUpdate("Update apcscent set Version = '14.8'");
                version = "14.8";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.8'");
                    version = "14.8";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.8 to 14.9
        if (version.compareToIgnoreCase("14.8") == 0) {
            try {
                // Created is added to apcstend as text, matching the column added to apcsitem in
                // the step before.
                stmt.executeUpdate("ALTER TABLE apcstend ADD Created text");
                stmt.executeUpdate("Update apcscent set Version = '14.9'");
                version = "14.9";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '14.9'");
                    version = "14.9";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 14.9 to 15.0
        if (version.compareToIgnoreCase("14.9") == 0) {
            try {
                // When isSQLServer is true, all eleven new SalePrice columns are sent in one ALTER
                // statement. The weekday flags are BIT, and the quantity fields are Numeric(5,0)
                // and Numeric(9,4).
                if (isSQLServer) {
                    stmt.executeUpdate("ALTER TABLE SalePrice " +
                            "ADD FromTime int, " +
                            "ThruTime int, " +
                            "Sunday BIT, " +
                            "Monday BIT, " +
                            "Tuesday BIT, " +
                            "Wednesday BIT, " +
                            "Thursday BIT, " +
                            "Friday BIT, " +
                            "Saturday BIT, " +
                            "QuantityLevel Numeric(5,0), " +
                            "QuantityPrice Numeric(9,4)");
                } else {
                    // The other dialect adds one column per statement, from FromTime through
                    // QuantityPrice. If any of them reports an existing column, control jumps to
                    // the catch, which sets 15.0 without running the statements after the one that
                    // failed.
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD FromTime int");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD ThruTime int");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Sunday BITe");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Monday BIT");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Tuesday BIT");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Wednesday BIT");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Thursday BIT");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Friday BIT");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD Saturday BIT");
                    // QuantityLevel and QuantityPrice are Double in this branch, where the
                    // isSQLServer branch uses Numeric(5,0) and Numeric(9,4).
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD QuantityLevel Double");
                    stmt.executeUpdate("ALTER TABLE SalePrice ADD QuantityPrice Double");
                }

                // Reached only after every statement in the branch that ran has succeeded.
                stmt.executeUpdate("Update apcscent set Version = '15.0'");
                version = "15.0";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.0'");
                    version = "15.0";
                    databaseUpdated = true;
                } else {
                    // As in the earlier steps, errors other than duplicate-object errors go to
                    // core.raiseException. The version is not advanced in
                    // that case, so the steps below do not match afterwards.
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.0 to 15.1
        if (version.compareToIgnoreCase("15.0") == 0) {
            try {
                // MasterLine is added to apcsitem as int in both dialects.
                stmt.executeUpdate("ALTER TABLE apcsitem ADD MasterLine int");
                stmt.executeUpdate("Update apcscent set Version = '15.1'");
                version = "15.1";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.1'");
                    version = "15.1";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.1 to 15.2
        if (version.compareToIgnoreCase("15.1") == 0) {
            // Only the version row changes in this step, so the catch can only see an error raised
            // by this UPDATE itself.
            try {
                stmt.executeUpdate("Update apcscent set Version = '15.2'");
                version = "15.2";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.2'");
                    version = "15.2";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.2 to 15.3
        if (version.compareToIgnoreCase("15.2") == 0) {
            try {
                stmt.executeUpdate("Update apcscent set Version = '15.3'");
                version = "15.3";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                // Unlike most steps, this catch checks only for "already exists". An error reading
                // "duplicate column name" goes to core and leaves the version at 15.2.
                if (errorText.contains("already exists")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.3'");
                    version = "15.3";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.3 to 15.4
        if (version.compareToIgnoreCase("15.3") == 0) {
            // This is another step that only writes the version row. The steps from 15.1 to 15.4
            // make no schema change apart from that row.
            try {
                stmt.executeUpdate("Update apcscent set Version = '15.4'");
                version = "15.4";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.4'");
                    version = "15.4";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.4 to 15.5
        if (version.compareToIgnoreCase("15.4") == 0) {
            try {
                // Adds four pairs of columns to apuser: Digest, PreviousDigest,
                // SecondPreviousDigest and ThirdPreviousDigest as BINARY(20), each followed by its
                // matching Salt column as BINARY(8). This branch leaves out the COLUMN keyword.
                // Otherwise both branches send the same eight statements in the same order.
                if (isSQLServer) {
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD Digest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD Salt BINARY(8)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD PreviousDigest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD PreviousSalt BINARY(8)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD SecondPreviousDigest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD SecondPreviousSalt BINARY(8)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD ThirdPreviousDigest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD ThirdPreviousSalt BINARY(8)");
                } else {
                    // Each column is a separate statement. If one reports an existing column, the
                    // catch sets 15.5 without trying the columns that come after it.
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN Digest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN Salt BINARY(8)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN PreviousDigest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN PreviousSalt BINARY(8)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN SecondPreviousDigest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN SecondPreviousSalt BINARY(8)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN ThirdPreviousDigest BINARY(20)");
                    stmt.executeUpdate("ALTER TABLE apuser " +
                            "ADD COLUMN ThirdPreviousSalt BINARY(8)");
                }
                // Reached only after all eight columns have been added.
                stmt.executeUpdate("Update apcscent set Version = '15.5'");
                version = "15.5";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.5'");
                    version = "15.5";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.5 to 15.6
        if (version.compareToIgnoreCase("15.5") == 0) {
            try {
                if (isSQLServer) {
                    // Creates LoyaltyPointsProgram with Name, StartDate, EndDate, FromTime,
                    // ThruTime, seven weekday BIT columns, ItemCode, ItemType, Points and
                    // OnQuantity. The two branches differ only in Points, which is Numeric(9,4)
                    // here and Double in the other branch. If the table is already there, the
                    // "already exists" text sends the catch down the applied-step path.
                    stmt.executeUpdate("CREATE TABLE LoyaltyPointsProgram " +
                            "(Name text, " +
                            "StartDate DATETIME, " +
                            "EndDate DATETIME, " +
                            "FromTime int, " +
                            "ThruTime int, " +
                            "Sunday BIT, " +
                            "Monday BIT, " +
                            "Tuesday BIT, " +
                            "Wednesday BIT, " +
                            "Thursday BIT, " +
                            "Friday BIT, " +
                            "Saturday BIT, " +
                            "ItemCode text, " +
                            "ItemType text, " +
                            "Points Numeric(9,4), " +
                            "OnQuantity BIT)");
                } else {
                    stmt.executeUpdate("CREATE TABLE LoyaltyPointsProgram " +
                            "(Name text, " +
                            "StartDate DATETIME, " +
                            "EndDate DATETIME, " +
                            "FromTime int, " +
                            "ThruTime int, " +
                            "Sunday BIT, " +
                            "Monday BIT, " +
                            "Tuesday BIT, " +
                            "Wednesday BIT, " +
                            "Thursday BIT, " +
                            "Friday BIT, " +
                            "Saturday BIT, " +
                            "ItemCode text, " +
                            "ItemType text, " +
                            "Points Double, " +
                            "OnQuantity BIT)");
                }

                // Reached only after the CREATE TABLE for the chosen dialect succeeds.
                stmt.executeUpdate("Update apcscent set Version = '15.6'");
                version = "15.6";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.6'");
                    version = "15.6";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.6 to 15.7
        if (version.compareToIgnoreCase("15.6") == 0) {
            try {
                // LoyaltyCost is added to apinms as int in both dialects.
                stmt.executeUpdate("ALTER TABLE apinms ADD LoyaltyCost int");
                stmt.executeUpdate("Update apcscent set Version = '15.7'");
                version = "15.7";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.7'");
                    version = "15.7";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.7 to 15.8
        if (version.compareToIgnoreCase("15.7") == 0) {
            // This step changes only the version row.
            try {
                if (isSQLServer) {
                    stmt.executeUpdate("Update apcscent set Version = '15.8'");
                } else {
                    stmt.executeUpdate("Update apcscent set Version = '15.8'");
                }
                version = "15.8";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.8'");
                    version = "15.8";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.8 to 15.9
        if (version.compareToIgnoreCase("15.8") == 0) {
            try {
                if (isSQLServer) {
                    // Under isSQLServer, EmailSubject is NVARCHAR(255) and declared nullable. The
                    // other branch uses text(255). Either way the control table gains this one
                    // column.
                    stmt.executeUpdate("ALTER TABLE control ADD EmailSubject NVARCHAR(255) " +
                            "NULL");
                } else {
                    stmt.executeUpdate("ALTER TABLE control ADD EmailSubject text(255)");
                }

                stmt.executeUpdate("Update apcscent set Version = '15.9'");
                version = "15.9";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '15.9'");
                    version = "15.9";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 15.9 to 16.0
        if (version.compareToIgnoreCase("15.9") == 0) {
            try {
                if (isSQLServer) {
                    // TxnSignatures holds a TenderKey int and the signature text. The signature
                    // column is text under isSQLServer and memo otherwise.
                    stmt.executeUpdate("CREATE TABLE TxnSignatures " +
                            "(TenderKey int, " +
                            "SignatureXml text)");
                } else {
                    stmt.executeUpdate("CREATE TABLE TxnSignatures " +
                            "(TenderKey int, " +
                            "SignatureXml memo)");
                }

                // Reached only after TxnSignatures has been created.
                stmt.executeUpdate("Update apcscent set Version = '16.0'");
                version = "16.0";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.0'");
                    version = "16.0";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.0 to 16.1
        if (version.compareToIgnoreCase("16.0") == 0) {
            try {
                // MasterId is added to apcstend as int in both dialects.
                stmt.executeUpdate("ALTER TABLE apcstend ADD MasterId int");
                stmt.executeUpdate("Update apcscent set Version = '16.1'");
                version = "16.1";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.1'");
                    version = "16.1";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.1 to 16.2
        if (version.compareToIgnoreCase("16.1") == 0) {
            // This step makes no schema change. Only the version row moves to 16.2.
            try {
                if (isSQLServer) {
                    stmt.executeUpdate("Update apcscent set Version = '16.2'");
                }

                stmt.executeUpdate("Update apcscent set Version = '16.2'");
                version = "16.2";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.2'");
                    version = "16.2";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.2 to 16.3
        if (version.compareToIgnoreCase("16.2") == 0) {
            try {
                if (isSQLServer) {
                    // Under isSQLServer, the new ACCESS2 column on apusrgrp is declared with
                    // DEFAULT 1.
                    stmt.executeUpdate("ALTER TABLE apusrgrp ADD ACCESS2 int DEFAULT 1");
                } else {
                    // The other dialect adds ACCESS2 with no default and then sets it to 1 on
                    // every existing row with an unfiltered UPDATE. The UPDATE must follow the
                    // ADD. If the ADD reports a duplicate column, the catch advances the version
                    // and this UPDATE never runs.
                    stmt.executeUpdate("ALTER TABLE apusrgrp ADD ACCESS2 int");
                    stmt.executeUpdate("Update apusrgrp set ACCESS2 = 1");
                }

                // Reached only after the column is added and, in the second branch, after the
                // existing rows have been set to 1.
                stmt.executeUpdate("Update apcscent set Version = '16.3'");
                version = "16.3";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.3'");
                    version = "16.3";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.3 to 16.4
        if (version.compareToIgnoreCase("16.3") == 0) {
            try {
                stmt.executeUpdate("Update apcscent set Version = '16.4'");
                version = "16.4";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                // As in the 15.2 step, only "already exists" is checked here. Any other message,
                // including "duplicate column name", goes to core and leaves the version at 16.3.
                if (errorText.contains("already exists")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.4'");
                    version = "16.4";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.4 to 16.5
        if (version.compareToIgnoreCase("16.4") == 0) {
            // The steps from 16.3 to 16.6 only write the version row. The next step with schema
            // work is 16.6 to 16.7.
            try {
                stmt.executeUpdate("Update apcscent set Version = '16.5'");
                version = "16.5";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.5'");
                    version = "16.5";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.5 to 16.6
        if (version.compareToIgnoreCase("16.5") == 0) {
            try {
                stmt.executeUpdate("Update apcscent set Version = '16.6'");
                version = "16.6";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.6'");
                    version = "16.6";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.6 to 16.7
        if (version.compareToIgnoreCase("16.6") == 0) {
            try {
                if (isSQLServer) {
                    // Creates six tables in a fixed order: AdjustmentSessions, ReceivingSessions,
                    // InventoryCounts, ReceivingCounts, PriceChanges and Vendors. Under
                    // isSQLServer, the session IDs are smallint IDENTITY(1,1), so they start at 1
                    // and rise by 1. The User column is bracketed in every table because USER is a
                    // reserved word in that dialect.
                    stmt.executeUpdate("CREATE TABLE AdjustmentSessions " +
                            "(ID smallint IDENTITY(1,1), " +
                            "SessionName text, " +
                            "Location text, " +
                            "Closed BIT, " +
                            "Removed BIT, " +
                            "SentToAccounting DATETIME, " +
                            "CreatedDate DATETIME, " +
                            "[User] text)");
                    stmt.executeUpdate("CREATE TABLE ReceivingSessions " +
                            "(ID smallint IDENTITY(1,1), " +
                            "VendorCode text, " +
                            "PONumber text, " +
                            "Closed BIT, " +
                            "Removed BIT, " +
                            "SentToAccounting DATETIME, " +
                            "CreatedDate DATETIME, " +
                            "[User] text)");
                    // InventoryCounts and the tables after it carry a plain SessionID int column,
                    // and no foreign key is declared.
                    stmt.executeUpdate("CREATE TABLE InventoryCounts " +
                            "(ItemCode text, " +
                            "Count int, " +
                            "SessionID int, " +
                            "CreatedDate DATETIME, " +
                            "[User] text, " +
                            "Removed BIT)");
                    // Cost and, in PriceChanges, Price are Numeric(9,2): nine digits with two
                    // after the point, so the largest value is 9999999.99.
                    stmt.executeUpdate("CREATE TABLE ReceivingCounts " +
                            "(ItemCode text, " +
                            "Count int, " +
                            "Cost Numeric(9,2), " +
                            "SessionID int, " +
                            "CreatedDate DATETIME, " +
                            "[User] text, " +
                            "Removed BIT)");
                    stmt.executeUpdate("CREATE TABLE PriceChanges " +
                            "(ItemCode text, " +
                            "Price Numeric(9,2), " +
                            "SessionID int, " +
                            "CreatedDate DATETIME, " +
                            "[User] text, " +
                            "Removed BIT)");
                    stmt.executeUpdate("CREATE TABLE Vendors " +
                            "(VendorCode text, " +
                            "VendorName text)");
                } else {
                    // The other dialect declares ID as Integer PRIMARY KEY AUTOINCREMENT and
                    // writes User unbracketed. Counts, costs and prices are Double here instead of
                    // int or Numeric(9,2).
                    stmt.executeUpdate("CREATE TABLE [AdjustmentSessions] " +
                            "([ID] Integer PRIMARY KEY AUTOINCREMENT, " +
                            "SessionName text, " +
                            "Location text, " +
                            "Closed BIT, " +
                            "Removed BIT, " +
                            "SentToAccounting DATETIME, " +
                            "CreatedDate DATETIME, " +
                            "User text)");
                    // The tables are created one by one. An "already exists" error on
                    // ReceivingSessions, for example, ends the block there, and the catch sets
                    // 16.7 without creating InventoryCounts, ReceivingCounts, PriceChanges or
                    // Vendors.
                    stmt.executeUpdate("CREATE TABLE ReceivingSessions " +
                            "([ID] Integer PRIMARY KEY AUTOINCREMENT, " +
                            "VendorCode text, " +
                            "PONumber text, " +
                            "Closed BIT, " +
                            "Removed BIT, " +
                            "SentToAccounting DATETIME, " +
                            "CreatedDate DATETIME, " +
                            "User text)");
                    stmt.executeUpdate("CREATE TABLE InventoryCounts " +
                            "(ItemCode text, " +
                            "Count Double, " +
                            "SessionID int, " +
                            "CreatedDate DATETIME, " +
                            "User text, " +
                            "Removed BIT)");
                    stmt.executeUpdate("CREATE TABLE ReceivingCounts " +
                            "(ItemCode text, " +
                            "Count Double, " +
                            "Cost Double, " +
                            "SessionID int, " +
                            "CreatedDate DATETIME, " +
                            "User text, " +
                            "Removed BIT)");
                    stmt.executeUpdate("CREATE TABLE PriceChanges " +
                            "(ItemCode text, " +
                            "Price Double, " +
                            "SessionID int, " +
                            "CreatedDate DATETIME, " +
                            "User text, " +
                            "Removed BIT)");
                    stmt.executeUpdate("CREATE TABLE Vendors " +
                            "(VendorCode text, " +
                            "VendorName text)");
                }

                // Reached only after all six tables for the chosen dialect have been created.
                stmt.executeUpdate("Update apcscent set Version = '16.7'");
                version = "16.7";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.7'");
                    version = "16.7";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.7 to 16.8
        if (version.compareToIgnoreCase("16.7") == 0) {
            try {
                if (isSQLServer) {
                    // PriceChangeSessions uses the same ID scheme as the session tables from the
                    // previous step: smallint IDENTITY(1,1) under isSQLServer and Integer PRIMARY
                    // KEY AUTOINCREMENT otherwise.
                    stmt.executeUpdate("CREATE TABLE PriceChangeSessions " +
                            "([ID] smallint IDENTITY(1,1), " +
                            "Closed BIT, " +
                            "Removed BIT, " +
                            "SentToAccounting DATETIME, " +
                            "CreatedDate DATETIME, " +
                            "[User] text)");
                } else {
                    stmt.executeUpdate("CREATE TABLE PriceChangeSessions " +
                            "([ID] Integer PRIMARY KEY AUTOINCREMENT, " +
                            "Closed BIT, " +
                            "Removed BIT, " +
                            "SentToAccounting DATETIME, " +
                            "CreatedDate DATETIME, " +
                            "User text)");
                }

                stmt.executeUpdate("Update apcscent set Version = '16.8'");
                version = "16.8";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.8'");
                    version = "16.8";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.8 to 16.9
        if (version.compareToIgnoreCase("16.8") == 0) {
            try {
                if (isSQLServer) {
                    // employeeId is added to apuser as NVARCHAR(50) under isSQLServer and as
                    // text(50) otherwise.
                    stmt.executeUpdate("ALTER TABLE apuser ADD employeeId NVARCHAR(50)");
                } else {
                    stmt.executeUpdate("ALTER TABLE apuser ADD employeeId text(50)");
                }

                stmt.executeUpdate("Update apcscent set Version = '16.9'");
                version = "16.9";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '16.9'");
                    version = "16.9";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 16.9 to 17.0
        if (version.compareToIgnoreCase("16.9") == 0) {
            try {
                if (isSQLServer) {
                    // Adds BarcodeCount to ReceivingCounts and PriceChanges. Those tables are
                    // created in the 16.6 to 16.7 step, so this step relies on that one having run
                    // first. Both branches send the same two statements.
                    stmt.executeUpdate("ALTER TABLE ReceivingCounts ADD " +
                            "BarcodeCount int");
                    stmt.executeUpdate("ALTER TABLE PriceChanges ADD " +
                            "BarcodeCount int");
                } else {
                    stmt.executeUpdate("ALTER TABLE ReceivingCounts ADD " +
                            "BarcodeCount int");
                    stmt.executeUpdate("ALTER TABLE PriceChanges ADD " +
                            "BarcodeCount int");
                }

                stmt.executeUpdate("Update apcscent set Version = '17.0'");
                version = "17.0";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                // This catch looks for "specified more than once" instead of "duplicate column
                // name". Only that wording and "already exists" count as an applied step here, so
                // "duplicate column name" would go to core.
                if (errorText.contains("already exists")
                        || errorText.contains("specified more than once")) {
                    stmt.executeUpdate("Update apcscent set Version = '17.0'");
                    version = "17.0";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Update 17.0 to 17.1
        if (version.compareToIgnoreCase("17.0") == 0) {
            try {
                // This is a data change, not a schema change: every apinms row whose Item Tax Type
                // is -1 becomes 1. The column name contains spaces, so it is bracketed. Running it
                // again finds no rows at -1 and changes nothing, so repeating the step has no
                // effect on the data.
                stmt.executeUpdate("UPDATE apinms set [Item Tax Type] = 1 where [Item Tax Type] = -1");
                stmt.executeUpdate("Update apcscent set Version = '17.1'");
                version = "17.1";
                databaseUpdated = true;
            } catch (SQLException se1) {
                errorText = Utility.getExceptionText(se1);
                if (errorText.contains("already exists")
                        || errorText.contains("duplicate column name")) {
                    stmt.executeUpdate("Update apcscent set Version = '17.1'");
                    version = "17.1";
                    databaseUpdated = true;
                } else {
                    core.raiseException(se1);
                }
            }
        }

        // Only the flag is returned. The advanced version string is not handed back, and after the
        // call it is recorded only in the apcscent row.
        return databaseUpdated;
    }

}
