/*
 * Checks that the sales order list hides bills outside the current user's sales groups when
 * operator-group isolation is switched on for the org. Each case builds a fresh runner from one
 * JSON fixture with `list`, then reads the listed primary keys in order with `rows`. Filtering by
 * id, an invalid operator row and the parameter being off are each shown to change the result.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;

/**
 * The sales order list (BillTplListPlugin): with operator-group isolation on for the org, only the bills of
 * the user's sales groups or operator rows are listed, unless the list is filtered by id.
 */
class BillTplListTest {

    /**
     * Fills in `isolate` as the `foperatorgroupisolate` value for org 10 and `user` as the current
     * user, then opens the list. User 1 holds a valid operator row in group 300, user 2 a valid
     * one in 301, and user 3 only an invalid one in 301. Bills 1000, 1001 and 1003 carry a group
     * and an operator, and 1002 carries neither.
     */
    private static Runner list(long user, boolean isolate) {
        return Runner.fromJson("""
                {"data": {
                  "bos_org": [{"id": 10, "number": "S01"}],
                  "bos_user": [{"id": 1, "number": "u1"}, {"id": 2, "number": "u2"}, {"id": 3, "number": "u3"}],
                  "sm_appparameter": [{"id": 1, "org": {"entity": "bos_org", "id": 10}, "foperatorgroupisolate": %s}],
                  "bd_operatorgroup": [{"id": 300, "number": "G01"}, {"id": 301, "number": "G02"}],
                  "bd_operator": [{"id": 3001, "operatorid": {"entity": "bos_user", "id": 1}, "operatorgrpid": 300, "opergrptype": "XSZ", "invalid": false},
                                  {"id": 3011, "operatorid": {"entity": "bos_user", "id": 2}, "operatorgrpid": 301, "opergrptype": "XSZ", "invalid": false},
                                  {"id": 3012, "operatorid": {"entity": "bos_user", "id": 3}, "operatorgrpid": 301, "opergrptype": "XSZ", "invalid": true}],
                  "sm_salorder": [
                    {"id": 1000, "org": {"entity": "bos_org", "id": 10}, "operatorgroup": {"entity": "bd_operatorgroup", "id": 300},
                     "operator": {"entity": "bd_operator", "id": 3001}},
                    {"id": 1001, "org": {"entity": "bos_org", "id": 10}, "operatorgroup": {"entity": "bd_operatorgroup", "id": 301},
                     "operator": {"entity": "bd_operator", "id": 3011}},
                    {"id": 1002, "org": {"entity": "bos_org", "id": 10}},
                    {"id": 1003, "org": {"entity": "bos_org", "id": 10}, "operatorgroup": {"entity": "bd_operatorgroup", "id": 301},
                     "operator": {"entity": "bd_operator", "id": 3001}}]},
                 "user": %d, "org": 10, "list": "sm_salorder"}
                """.formatted(isolate, user)).run();
    }

    /**
     * Keeps the row order the list returns, so the assertions compare ordered primary keys.
     */
    private static List<Object> rows(Runner r) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : r.list().rows()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    @Test
    void listHidesBillsOutsideTheUsersGroupsUnlessFilteredById() {
        Runner r = list(1L, true);
        // Bill 1000 matches through user 1's group 300. Bill 1003 matches through operator row
        // 3001 even though its group is 301. Bills 1001 (group 301) and 1002 (no group) stay
        // hidden.
        assertEquals(List.of(1000L, 1003L), rows(r));
        // An explicit id filter skips the isolation, so bill 1001 shows up even though user 1
        // cannot otherwise see it.
        r.play("{\"filter\": {\"id\": 1001}}");
        assertEquals(List.of(1001L), rows(r));
    }

    @Test
    void isolationFollowsTheParameterAndTheUsersValidOperatorRows() {
        // an invalid operator row gives no group
        assertEquals(List.of(), rows(list(3L, true)));
        // With the parameter off, nothing is hidden: all four bills are listed, including 1002
        // with no group.
        assertEquals(List.of(1000L, 1001L, 1002L, 1003L), rows(list(3L, false)));
    }
}
