/*
 * Builds the SQL that creates and drops an SQLite trigger on Issue. After an update turns a row's
 * kind from a value to NULL, the trigger writes the old kind back. As a result, updates that omit
 * kind cannot clear it.
 */
package com.ralvavan.dp.kioskkit;

class KeepOldKindValueTrigger extends Trigger {

    private String _triggerName = "keepKindValue";

    @Override
    public String getTriggerCreate() {
        String createIssueTriggerStatement = "";
        createIssueTriggerStatement += "CREATE TRIGGER " + _triggerName + " ";
        createIssueTriggerStatement += "    AFTER UPDATE ";
        createIssueTriggerStatement += "    ON Issue ";
        createIssueTriggerStatement += "    FOR EACH ROW ";
        createIssueTriggerStatement += "    WHEN (OLD.kind IS NOT NULL AND NEW.kind IS NULL)";
        createIssueTriggerStatement += "    BEGIN ";
        createIssueTriggerStatement += "        UPDATE Issue ";
        createIssueTriggerStatement += "        SET kind = OLD.kind ";
        createIssueTriggerStatement += "        WHERE id = OLD.id; ";
        createIssueTriggerStatement += "    "+"END;";

        // Trims the ends and collapses runs of spaces, so the indentation inside the fragments
        // disappears. For example, "keepKindValue     AFTER UPDATE     ON Issue" becomes
        // "keepKindValue AFTER UPDATE ON Issue".
        createIssueTriggerStatement = createIssueTriggerStatement.trim().replaceAll(" +", " ");

        return createIssueTriggerStatement;
    }

    @Override
    public String getTriggerDrop() {
        // IF EXISTS lets the drop run safely before the trigger has ever been created.
        return "DROP TRIGGER IF EXISTS " + _triggerName + ";";
    }
}
