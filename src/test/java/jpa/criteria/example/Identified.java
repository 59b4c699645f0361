package jpa.criteria.example;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/** The id that Department and Employee share. */
@MappedSuperclass
public abstract class Identified {

    @Id
    @GeneratedValue
    private Long id;

    public Long getId() {
        return id;
    }

}
