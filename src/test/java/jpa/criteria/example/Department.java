/*
 * Department entity with a name; its employee list is the inverse side, mapped by
 * Employee.department, so the employee rows own the link.
 */
package jpa.criteria.example;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

@Entity
public class Department extends Identified {

    private String name;
    @OneToMany(mappedBy = "department")
    private List<Employee> employees = new ArrayList<>();

    public Department() {}

    public Department(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Employee> getEmployees() {
        return employees;
    }

}
