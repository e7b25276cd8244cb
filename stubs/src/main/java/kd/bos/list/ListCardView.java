// Stand-in for the host platform's kd.bos.list.ListCardView: the card view of a list; its clicks reach its listeners.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListCardView extends Control {
}
