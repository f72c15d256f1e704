/*
 * Empty class registered with XStream under the alias ZimbraTagNCModel.
 */
package fr.fenvavio.com.nds.configModels.zimbra;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ZimbraTagNCModel")
public class ZimbraTagNCModel {
}
