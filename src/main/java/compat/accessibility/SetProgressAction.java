/*
 * Empty abstract subclass of common.Encryptor, passed as the set-progress action's argument class.
 */
package compat.accessibility;

public abstract class SetProgressAction extends common.Encryptor {}
