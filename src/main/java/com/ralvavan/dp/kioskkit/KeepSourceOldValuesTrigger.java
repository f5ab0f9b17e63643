package com.ralvavan.dp.kioskkit;

/**
 * Trigger on Source that stops an update from clearing the image ids and the parts already
 * stored: a source listed again without them keeps the ones it had.
 */
class KeepSourceOldValuesTrigger extends Trigger {

    /**
     * The drop statement uses the same name, so the two must stay in step.
     */
    private String _triggerName = "keepSourceValues";

    @Override
    public String getTriggerCreate() {
        String createSourceTriggerStatement = "";
        createSourceTriggerStatement += "CREATE TRIGGER " + _triggerName + " ";
        createSourceTriggerStatement += "    AFTER UPDATE ";
        createSourceTriggerStatement += "    ON Source ";
        createSourceTriggerStatement += "    FOR EACH ROW ";
        // Fires only when a stored value would become null; a new non-null value goes through.
        createSourceTriggerStatement += "    WHEN (OLD.image_ids IS NOT NULL AND NEW.image_ids IS NULL)";
        createSourceTriggerStatement += "    OR (OLD.zave_parts_byte_array IS NOT NULL AND NEW.zave_parts_byte_array IS NULL)";
        createSourceTriggerStatement += "    BEGIN ";
        // The inner UPDATE fires the trigger again. Its WHEN is then false, because OLD now holds
        // null for the value that was cleared, so it stops after one pass.
        createSourceTriggerStatement += "        UPDATE Source ";
        // IFNULL puts a stored value back only where the update cleared it; the other column keeps
        // its new value.
        createSourceTriggerStatement += "        SET image_ids = IFNULL(NEW.image_ids, OLD.image_ids), ";
        createSourceTriggerStatement += "        zave_parts_byte_array = IFNULL(NEW.zave_parts_byte_array, OLD.zave_parts_byte_array) ";
        // internal_id picks the one row that was updated.
        createSourceTriggerStatement += "        WHERE internal_id = OLD.internal_id; ";
        createSourceTriggerStatement += "    " + "END;";

        // Trims and collapses runs of spaces, so "    AFTER UPDATE " joins the statement with one
        // space.
        createSourceTriggerStatement = createSourceTriggerStatement.trim().replaceAll(" +", " ");

        return createSourceTriggerStatement;
    }

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS " + _triggerName + ";";
    }
}
