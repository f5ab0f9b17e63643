// Stands in for the Amazon DynamoDB (Cognito) annotation store: the distant side is an SQLite file on this machine.
package com.ralvavan.dp.sync.amazon;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.IAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.LocalAnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.SynchronizationServiceFactory;

import java.util.Map;

/**
 * The distant store of one Cognito pool: every device of the pool that synchronizes on this
 * machine shares it.
 */
public class AmazonSynchronizationFactory implements SynchronizationServiceFactory {

    @Override
    public IAnnotationsEntities createDistantEntities(Context context, Map<String, Object> distantSettings) {
        return new LocalAnnotationsEntities(context, "amazon-dynamo-" + distantSettings.get("cognitoPoolID") + ".db");
    }
}
