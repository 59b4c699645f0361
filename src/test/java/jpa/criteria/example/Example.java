/*
 * Loads the shared rows in one transaction, then runs four queries against them: a filtered,
 * ordered page; a count; a where across an inner join; and tuples of chosen fields. Each query
 * gets its own Criteria on the same EntityManager. The last one closes that manager through
 * closeEntity, and the factory is closed afterwards.
 */
package jpa.criteria.example;

import java.sql.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Tuple;

import jpa.criteria.builder.Criteria;

/**
 * The library's short example: inserts a few rows into the in-memory database, then prints what
 * some queries return. The tests use the same rows.
 */
public class Example {

    /** Sales: Ann, Bob; Research: Carl, Dora; Empty: nobody; Eve has no department. */
    public static void insertRows(EntityManager em) {
        Department sales = new Department("Sales");
        Department research = new Department("Research");
        // One transaction holds all inserts. The departments are persisted before the employees
        // that refer to them.
        em.getTransaction().begin();
        em.persist(sales);
        em.persist(research);
        em.persist(new Department("Empty"));
        em.persist(new Employee("Ann", 3000, Date.valueOf("2020-01-15"), sales));
        em.persist(new Employee("Bob", 2500, Date.valueOf("2021-06-01"), sales));
        em.persist(new Employee("Carl", 4100, Date.valueOf("2022-03-10"), research));
        em.persist(new Employee("Dora", 3120, Date.valueOf("2023-09-30"), research));
        em.persist(new Employee("Eve", 1800, Date.valueOf("2024-02-01"), null));
        em.getTransaction().commit();
        // Clearing detaches the objects built here, so later queries load fresh instances instead
        // of returning these, whose department employee lists were never filled.
        em.clear();
    }

    public static void main(String[] args) {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("example");
        EntityManager em = emf.createEntityManager();
        insertRows(em);

        Criteria<Employee> paged = Criteria.createCriteriaQuery(em, Employee.class);
        // Without Eve, sorted by salary descending: Carl, Dora, Ann, Bob. Skipping one and taking
        // two prints Dora and Ann.
        paged.addWheres(paged.where().andNotEqual(Employee_.name, "Eve"))
             .addOrders(paged.orderBy().orderByDesc(Employee_.salary))
             .setFirstResult(1).setMaxResults(2);
        System.out.println("All but Eve, by salary descending, 2nd and 3rd: " + paged.getResultList());

        Criteria<Employee> counted = Criteria.createCriteriaQuery(em, Employee.class);
        // Bob and Dora contain "o", so this prints 2.
        counted.addWheres(counted.where().andStringLike(Employee_.name, "o"));
        System.out.println("Employees whose name contains o: " + counted.count());

        Criteria<Employee> joined = Criteria.createCriteriaQuery(em, Employee.class);
        joined.innerJoin(Employee_.department)
              .addWheres(joined.where().andEqual(Department_.name, "Research"));
        System.out.println("Employees in Research: " + joined.getResultList());

        Criteria<Employee> tuples = Criteria.createCriteriaQuery(em, Employee.class);
        tuples.innerJoin(Employee_.department)
              .addOrders(tuples.orderBy().orderByAsc("name"));
        // The inner join leaves out Eve, so four rows print, sorted by name. closeEntity closes
        // the manager after this call.
        List<Tuple> rows = tuples.closeEntity().getTupleList(Employee_.name, Department_.name);
        for (Tuple row : rows) System.out.println("  " + row.get(0) + " works in " + row.get(1));
        emf.close();
    }

}
