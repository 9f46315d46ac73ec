// Stand-in for the HR platform's object helper, on commons-lang3.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class HRObjectUtils extends ObjectUtils {
}
