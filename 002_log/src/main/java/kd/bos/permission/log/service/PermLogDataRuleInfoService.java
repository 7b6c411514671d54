/*
 * Declares a public class that has no fields or methods.
 */
package kd.bos.permission.log.service;

public class PermLogDataRuleInfoService{
}
