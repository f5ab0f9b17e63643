package com.ralvavan.utils.os;

import java.util.concurrent.Executor;

/**
 * An executor of Task objects.
 */
public interface IExecutor extends Executor {
}
