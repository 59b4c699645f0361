/*
 * The tests build one factory for the whole class, load the example rows once, and give each test
 * a new EntityManager that is closed afterwards. Each test starts a Criteria for Employee or
 * Department through the helpers, adds wheres, orders, joins, paging or chosen fields, and checks
 * the terminal call against the fixed rows: five employees and three departments. Name lists are
 * sorted before they are compared, so those checks do not depend on row order. Checks against
 * toString output set an explicit ordering first.
 */
package jpa.criteria.builder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Persistence;
import javax.persistence.Tuple;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import jpa.criteria.example.Department;
import jpa.criteria.example.Department_;
import jpa.criteria.example.Employee;
import jpa.criteria.example.Employee_;
import jpa.criteria.example.Example;
import jpa.criteria.query.Query;
import jpa.criteria.query.TupleQuery;

/** Runs each job through Criteria on the example's rows (see Example.insertRows). */
public class CriteriaTest {

    /**
     * Shared by all tests; insertRows creates it once and closeFactory closes it after the last
     * test.
     */
    private static EntityManagerFactory emf;
    private EntityManager em;

    @BeforeClass
    public static void insertRows() {
        // The same persistence unit that Example.main uses, so the tests and the example see
        // identical rows.
        emf = Persistence.createEntityManagerFactory("example");
        EntityManager em = emf.createEntityManager();
        Example.insertRows(em);
        // The rows are already committed, so managers opened later by each test read them from the
        // database.
        em.close();
    }

    @AfterClass
    public static void closeFactory() {
        emf.close();
    }

    @Before
    public void open() {
        em = emf.createEntityManager();
    }

    @After
    public void close() {
        // Some tests close the manager themselves, either directly or through closeEntity, so a
        // second close is skipped here.
        if (em.isOpen()) em.close();
    }

    private Criteria<Employee> employees() {
        return Criteria.createCriteriaQuery(em, Employee.class);
    }

    private Criteria<Department> departments() {
        return Criteria.createCriteriaQuery(em, Department.class);
    }

    /**
     * Sorting makes the comparison independent of the order in which the database returns rows.
     */
    private static List<String> names(List<Employee> employees) {
        return employees.stream().map(Employee::getName).sorted().collect(Collectors.toList());
    }

    private static List<String> departmentNames(List<Department> departments) {
        return departments.stream().map(Department::getName).sorted().collect(Collectors.toList());
    }

    private List<String> namesWhere(Where where) {
        return names(employees().addWheres(where).getResultList());
    }

    @Test
    public void listsAllAndFindsOne() {
        // All five inserted employees, including Eve, who has no department.
        assertEquals(5, employees().getResultList().size());

        assertEquals(Integer.valueOf(4100),
                employees().addWheres(new Where().andEqual(Employee_.name, "Carl")).getSingleResult().getSalary());
        // A query that matches no row yields null here instead of throwing.
        assertNull(employees().addWheres(new Where().andEqual(Employee_.name, "Zed")).getSingleResult());
        // The pattern "o" matches inside both Bob and Dora, so two rows come back and a single
        // result cannot be chosen.
        assertThrows(NonUniqueResultException.class,
                () -> employees().addWheres(new Where().andStringLike(Employee_.name, "o")).getSingleResult());
    }

    @Test
    public void combinesAndGroupWithOrGroup() {
        // name <> Carl AND (salary = 4100 OR hired = Dora's date): Carl is only in the or group.
        assertEquals(asList("Dora"), namesWhere(new Where()
                .andNotEqual(Employee_.name, "Carl")
                .orEqual(Employee_.salary, 4100)
                .orEqual(Employee_.hired, Date.valueOf("2023-09-30"))));
        // With only or conditions, Ann matches by name and Carl by salary.
        assertEquals(asList("Ann", "Carl"), namesWhere(new Where()
                .orEqual(Employee_.name, "Ann")
                .orEqual(Employee_.salary, 4100)));
    }

    @Test
    public void equalIgnoringCaseLowersTheColumnOnly() {
        // The column is lowered but the value is not: "dora" matches Dora, while "Dora" with
        // ignore-case matches nothing, because lowered "dora" differs from "Dora".
        assertEquals(asList("Dora"), namesWhere(new Where().andEqual(Employee_.name, "dora", true)));
        assertEquals(asList(), namesWhere(new Where().andEqual(Employee_.name, "Dora", true)));
        assertEquals(asList(), namesWhere(new Where().andEqual(Employee_.name, "dora")));
    }

    @Test
    public void likeAndNotLike() {
        // The pattern matches anywhere in the value: "ar" occurs only in Carl.
        assertEquals(asList("Carl"), namesWhere(new Where().andStringLike(Employee_.name, "ar")));
        // Bob and Dora contain "o" and drop out.
        assertEquals(asList("Ann", "Carl", "Eve"), namesWhere(new Where().andNotStringLike(Employee_.name, "o")));
        // The number is matched as text: 3120 contains "12", while 3000, 2500, 4100 and 1800 do
        // not.
        assertEquals(asList("Dora"), namesWhere(new Where().andStringLike(Employee_.salary, 12)));
    }

    @Test
    public void inAndNotIn() {
        // Zed matches no row, and listing it changes nothing.
        assertEquals(asList("Ann", "Eve"), namesWhere(new Where().andAttributeIn(Employee_.name, asList("Ann", "Eve", "Zed"))));
        assertEquals(asList("Bob", "Carl", "Dora"), namesWhere(new Where().andAttributeNotIn(Employee_.name, asList("Ann", "Eve"))));
    }

    @Test
    public void betweenIncludesBothBounds() {
        // Bob was hired exactly on the lower bound and Dora exactly on the upper one, so both
        // count as inside. Ann (2020) and Eve (2024) fall outside.
        Date from = Date.valueOf("2021-06-01"), to = Date.valueOf("2023-09-30");
        assertEquals(asList("Bob", "Carl", "Dora"), namesWhere(new Where().andBetween(Employee_.hired, from, to)));
        assertEquals(asList("Ann", "Eve"), namesWhere(new Where().andNotBetween(Employee_.hired, from, to)));
    }

    @Test
    public void ordersByAttributeAndByName() {
        Criteria<Employee> bySalary = employees();
        bySalary.addOrders(bySalary.orderBy().orderByAsc(Employee_.salary));
        // Employee.toString prints "name (salary)", so the order can be checked as one string.
        assertEquals("[Eve (1800), Bob (2500), Ann (3000), Dora (3120), Carl (4100)]", bySalary.getResultList().toString());

        Criteria<Employee> byName = employees();
        // The attribute is given here by its name as a string.
        byName.addOrders(byName.orderBy().orderByDesc("name"));
        assertEquals("[Eve (1800), Dora (3120), Carl (4100), Bob (2500), Ann (3000)]", byName.getResultList().toString());
    }

    @Test
    public void pagesAnOrderedList() {
        Criteria<Employee> criteria = employees();
        // Sorted by name, the rows are Ann, Bob, Carl, Dora, Eve. First result 1 skips Ann, and
        // max results 2 keeps Bob and Carl.
        criteria.addOrders(criteria.orderBy().orderByAsc(Employee_.name)).setFirstResult(1).setMaxResults(2);
        assertEquals("[Bob (2500), Carl (4100)]", criteria.getResultList().toString());
    }

    @Test
    public void distinctDropsRowsRepeatedByAJoin() {
        // The inner join yields one row per department and employee pair: Sales 2 plus Research 2
        // gives 4. Empty has no match and drops out.
        assertEquals(4, departments().innerJoin(Department_.employees).getResultList().size());
        assertEquals(asList("Research", "Sales"),
                departmentNames(departments().innerJoin(Department_.employees).distinct().getResultList()));
    }

    @Test
    public void counts() {
        // The joined count is 2, the number of departments with employees, not the 4 joined rows.
        assertEquals(Long.valueOf(2), departments().innerJoin(Department_.employees).count());
        // Four employees have a department, but only two distinct departments are counted.
        assertEquals(Long.valueOf(2), employees().count(Employee_.department));
        // Counting the employees attribute across departments gives the four employees who belong
        // to one.
        assertEquals(Long.valueOf(4), departments().count(Department_.employees));

        // The count leaves out the ordering and gives the selection back to the list that follows.
        Criteria<Employee> paged = employees();
        paged.addOrders(paged.orderBy().orderByAsc(Employee_.name)).setMaxResults(2);
        // The page size is ignored as well: 5 rows, although max results is 2.
        assertEquals(Long.valueOf(5), paged.count());
        assertEquals("[Ann (3000), Bob (2500)]", paged.getResultList().toString());
    }

    @Test
    public void joinsResolveWheresOnTheJoinedEntity() {
        Criteria<Employee> sales = employees().innerJoin(Employee_.department);
        // Department_.name resolves against the joined department From, not against the Employee
        // root.
        sales.addWheres(sales.where().andEqual(Department_.name, "Sales"));
        assertEquals(asList("Ann", "Bob"), names(sales.getResultList()));
        // The inner join drops Eve, who has no department, leaving 4 rows; the left join keeps her
        // and returns 5.
        assertEquals(4, employees().innerJoin(Employee_.department).getResultList().size());
        assertEquals(5, employees().leftJoin(Employee_.department).getResultList().size());

        Criteria<Department> carls = departments().innerJoin(Department_.employees);
        carls.addWheres(carls.where().andEqual(Employee_.name, "Carl"));
        assertEquals(asList("Research"), departmentNames(carls.getResultList()));
        Criteria<Department> withEmpty = departments().leftJoin(Department_.employees);
        withEmpty.addWheres(withEmpty.where().andNotEqual(Department_.name, "Sales"));
        // The left join keeps Empty as one row with no employee and repeats Research once per
        // employee. Sales is filtered out.
        assertEquals(asList("Empty", "Research", "Research"), departmentNames(withEmpty.getResultList()));
    }

    @Test
    public void fetchJoinsLoadTheList() {
        // Distinct removes the repeats that the fetch join creates, and the fetch fills each
        // department's employee list within the same query.
        List<Department> inner = departments().innerJoinFetch(Department_.employees).distinct().getResultList();
        List<Department> left = departments().leftJoinFetch(Department_.employees).distinct().getResultList();
        // The manager is closed before the lists are read, so the checks below rely only on what
        // the queries fetched.
        em.close();
        assertEquals(asList("Research", "Sales"), departmentNames(inner));
        assertEquals(asList("Empty", "Research", "Sales"), departmentNames(left));
        for (Department department : Stream.concat(inner.stream(), left.stream()).toArray(Department[]::new)) {
            assertTrue(emf.getPersistenceUnitUtil().isLoaded(department, "employees"));
            // Sales and Research each have two employees; Empty has none.
            assertEquals(department.getName().equals("Empty") ? 0 : 2, department.getEmployees().size());
        }
    }

    @Test
    public void buildsEntitiesFromChosenFields() {
        Criteria<Employee> criteria = employees();
        criteria.addWheres(criteria.where().andEqual(Employee_.name, "Ann"));
        // Only name and salary are selected; they go through Employee(String, Integer), so id and
        // hired stay null.
        Employee ann = criteria.getResultList(Employee_.name, Employee_.salary).get(0);
        assertEquals("Ann (3000)", ann.toString());
        assertNull(ann.getId());
        assertNull(ann.getHired());
    }

    @Test
    public void tuplesOfChosenFieldsAcrossAJoin() {
        Criteria<Employee> criteria = employees().innerJoin(Employee_.department);
        criteria.addWheres(criteria.where().andEqual(Department_.name, "Research"))
                .addOrders(criteria.orderBy().orderByAsc(Employee_.name));
        // Each tuple holds the values in the order the attributes were passed, and those
        // attributes may come from the root or from a joined From.
        List<Tuple> rows = criteria.getTupleList(Employee_.name, Department_.name);
        assertEquals(2, rows.size());
        assertEquals(asList("Carl", "Research"), asList(rows.get(0).toArray()));
        assertEquals(asList("Dora", "Research"), asList(rows.get(1).toArray()));

        TupleQuery<Employee> tuples = CriteriaFactory.createTupleCriteria(em, Employee.class);
        // A tuple criteria rejects every call that would return entities.
        assertThrows(UnsupportedOperationException.class, tuples::getSingleResult);
        assertThrows(UnsupportedOperationException.class, () -> tuples.getResultList());
        assertThrows(UnsupportedOperationException.class, () -> tuples.getResultList(Employee_.name));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void subqueryInTheOuterWhere() {
        // The subquery selects department ids. The test then sets the subquery's own where and the
        // outer where directly through the underlying JPA objects.
        Criteria<Employee> criteria = employees().subQuery(Department.class, Department_.id);
        Query<Employee> query = criteria.getQuery();
        Subquery salesIds = criteria.getSubQuery();
        Root department = (Root) salesIds.getRoots().iterator().next();
        salesIds.where(query.getCriteriaBuilder().equal(department.get(Department_.name), "Sales"));
        // The outer filter keeps employees whose department id is among the Sales ids. Eve, with a
        // null department, is not kept.
        query.getCriteriaQuery().where(query.getCriteriaBuilder()
                .in(query.getFrom().get(Employee_.department).get(Department_.id)).value(salesIds));
        assertEquals(asList("Ann", "Bob"), names(criteria.getResultList()));
    }

    @Test
    public void closeEntityClosesAfterTheTerminalCall() {
        // With closeEntity set, the terminal count closes the manager after returning its result.
        Criteria<Employee> criteria = employees().closeEntity();
        assertEquals(Long.valueOf(5), criteria.count());
        assertFalse(em.isOpen());
    }

    @Test
    public void failingTerminalCallsThrow() {
        // No attribute resolves: Department_.name against no registered From, salary on no
        // Department.
        assertThrows(RuntimeException.class, () -> employees().getResultList(Department_.name));
        // Tuple selection fails on the same unresolvable attribute.
        assertThrows(RuntimeException.class, () -> employees().getTupleList(Department_.name));
        // Employees have a salary, but a Department root has no such attribute.
        assertThrows(RuntimeException.class, () -> departments().count(Employee_.salary));
    }

    @Test
    public void everyConditionAppliesAndNullLeavesTheQuery() {
        // Two or conditions on the same attribute act as a union.
        assertEquals(asList("Ann", "Bob"), namesWhere(new Where().orEqual(Employee_.name, "Ann").orEqual(Employee_.name, "Bob")));
        // Department_.name resolves against no registered From and is skipped; the next one applies.
        assertEquals(asList("Ann"), namesWhere(new Where().andEqual(Department_.name, "Sales").andEqual(Employee_.name, "Ann")));
        // The id is generated, so it is read from a single result and then used as the value of
        // the where.
        Long carl = employees().addWheres(new Where().andEqual(Employee_.name, "Carl")).getSingleResult().getId();
        assertEquals(asList("Carl"), namesWhere(new Where().andEqual(Employee_.id, carl)));

        Criteria<Employee> criteria = employees();
        // Passing null to addWheres or addOrders leaves the query as it was and still returns the
        // criteria, so the chain continues.
        criteria.addWheres(criteria.where().andNotEqual(Employee_.name, "Eve")).addWheres(null)
                .addOrders(criteria.orderBy().orderByDesc(Employee_.salary)).addOrders(null);
        // Eve is excluded, and the rest are sorted by salary from highest to lowest.
        assertEquals("[Carl (4100), Dora (3120), Ann (3000), Bob (2500)]", criteria.getResultList().toString());
    }

}
