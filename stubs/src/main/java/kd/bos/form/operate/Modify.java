// Stand-in for the host's modify operation of a view.
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
