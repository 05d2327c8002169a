/*
 * Empty abstract subclass of common.Encryptor, passed as argument class for action id 2097152.
 */
package compat.accessibility;

public abstract class SetTextAction extends common.Encryptor {}
