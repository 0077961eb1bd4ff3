/*
 * Empty marker type for the inputs handed to a task through setTaskParameters.
 */
package com.company.product.installer.services.task;

public interface TaskParameters {

}
