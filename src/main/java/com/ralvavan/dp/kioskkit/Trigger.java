package com.ralvavan.dp.kioskkit;

/**
 * An SQLite trigger of the kiosk database: the statements that create and drop it.
 */
abstract class Trigger {

    /**
     * The statement that creates the trigger; getTriggerDrop gives the one that removes it.
     */
    public abstract String getTriggerCreate();

    public abstract String getTriggerDrop();
}
