/*
 * Employee entity holding name, salary, hire date and an optional department that owns the link.
 * Its toString gives "name (salary)", the form the tests compare against.
 */
package jpa.criteria.example;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Employee extends Identified {

    private String name;
    private Integer salary;
    /**
     * Only the date part is stored; any time of day is dropped.
     */
    @Temporal(TemporalType.DATE)
    private Date hired;
    @ManyToOne
    private Department department;

    public Employee() {}

    /** Used by getResultList(SingularAttribute...) to build an entity from chosen fields. */
    public Employee(String name, Integer salary) {
        this.name = name;
        this.salary = salary;
    }

    public Employee(String name, Integer salary, Date hired, Department department) {
        this(name, salary);
        this.hired = hired;
        this.department = department;
    }

    public String getName() {
        return name;
    }

    public Integer getSalary() {
        return salary;
    }

    public Date getHired() {
        return hired;
    }

    public Department getDepartment() {
        return department;
    }

    /**
     * For example, "Ann (3000)"; a salary that was never set prints as "null".
     */
    @Override
    public String toString() {
        return name + " (" + salary + ")";
    }

}
